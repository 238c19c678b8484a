/*
 * Maps one row of the Cassandra table hethong to a Java object through Spring Data Cassandra, with
 * Lombok generating the accessors, equals, hashCode, toString, a no-argument constructor and an
 * all-field constructor.
 */
package com.talrolor.otp.entities;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import org.springframework.data.cassandra.core.mapping.Column;
import org.springframework.data.cassandra.core.mapping.PrimaryKey;
import org.springframework.data.cassandra.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Table("hethong")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Hethong implements Serializable {

    private static final long serialVersionUID = -3508967422784193269L;

    /**
     * The all-field constructor takes its arguments in declaration order, so moving or inserting a
     * field here changes the signature every caller of that constructor relies on.
     */
    @PrimaryKey("id")
    private UUID id;

    @Column("username")
    private String username;

    @Column("password")
    private String password;

    @Column("ma_hethong")
    private String mahethong;

    @Column("ten_hethong")
    private String tenhethong;

    @Column("ngaytao")
    private Instant ngaytao;

    @Column("soluong_otp")
    private Integer soluongotp;

    @Column("soluong_yeucau")
    private Integer soluongyeucau;

    @Column("mota")
    private String mota;

    @Column("keytable")
    private Integer keytable;
    
}
