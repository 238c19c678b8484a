/*
 * Maps one row of the Cassandra table khachhang_yeucau to a Java object, with each field bound to
 * the column named in its annotation and id as the primary key. Lombok generates the accessors,
 * equals, hashCode and both constructors.
 */
package com.talrolor.otp.entities;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.cassandra.core.mapping.Column;
import org.springframework.data.cassandra.core.mapping.PrimaryKey;
import org.springframework.data.cassandra.core.mapping.Table;

/**
 * The all-arguments constructor takes the fields in declaration order, so adding or reordering
 * fields changes its parameter list for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table("khachhang_yeucau")
public class KhachhangYeucau implements Serializable {
    private static final long serialVersionUID = -3811391209192659964L;
    @PrimaryKey("id")
    private UUID id;

    @Column("username_otp")
    private String usernameotp;

    @Column("username_hethong")
    private String usernamehethong;

    @Column("ma_hethong")
    private String mahethong;

    @Column("transaction_key")
    private String transactionkey;

    @Column("ngaytao")
    private Instant ngaytao;

    @Column("trangthai")
    private Integer trangthai;

    @Column("mota")
    private String mota;

    @Column("keytable")
    private Integer keytable;

}
