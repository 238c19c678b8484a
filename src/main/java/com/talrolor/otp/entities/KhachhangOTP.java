/*
 * Maps one row of the Cassandra table khachhang_otp through Spring Data Cassandra, and Lombok
 * generates the accessors, equality methods and both constructors, so this class's behaviour comes
 * only from the field list and its column annotations.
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

@Table("khachhang_otp")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KhachhangOTP implements Serializable {

    /**
     * Kept fixed so Java-serialized instances stay readable after compatible field changes; the
     * Cassandra mapper reads the column annotations instead.
     */
    private static final long serialVersionUID = -1552666122560647012L;

    @PrimaryKey("id")
	private UUID id;

    @Column("username_otp")
	private String usernameotp;

    @Column("password")
    private String password;

    @Column("email")
	private String email;
    
    @Column("username_hethong")
	private String usernamehethong;

    @Column("ma_hethong")
	private String mahethong;

    @Column("ma_kichhoat")
	private String makichhoat;

    /**
     * Integer wrappers such as this one can hold null when the column is unset, which a primitive
     * int could not represent.
     */
    @Column("trangthai_kichhoat")
	private Integer trangthaikichhoat;
	
    @Column("ngay_kichhoat_quantri")
	private Instant ngaykichhoatquantri;

    @Column("ngay_kichhoat_nguoidung")
	private Instant ngaykichhoatnguoidung;
	
	@Column("ngaytao")
	private Instant ngaytao;

    @Column("loai_xacthuc")
	private Integer loaixacthuc;

    @Column("mota")
	private String mota;

    @Column("otp_key")
	private String otpKey;

    @Column("sdt")
	private String sdt;
	
    @Column("mobile_token")
	private String mobiletoken;

    @Column("keytable")
	private Integer keytable;

	@Column("otp_old")
	private Integer otpold;

	@Column("trangthai_otp")
	private Integer trangthaiotp;
	
}
