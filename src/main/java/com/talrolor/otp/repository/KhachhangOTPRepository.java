/*
 * Spring Data Cassandra repository for khachhang_otp rows keyed by UUID, finding one customer OTP
 * record by OTP username, system username, phone, email, id or system code. Most queries keep only
 * rows whose trangthai_kichhoat is below 2, while the two overloads that take trangThai match that
 * value exactly. Every query uses ALLOW FILTERING and returns an Optional that is empty when no
 * row matches.
 */
package com.talrolor.otp.repository;

import com.talrolor.otp.entities.KhachhangOTP;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.cassandra.repository.CassandraRepository;
import org.springframework.data.cassandra.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface KhachhangOTPRepository extends CassandraRepository<KhachhangOTP, UUID> {

    /**
     * This shares its name with the two-argument method below, and Java tells them apart by
     * parameter count; this one fixes the status filter at below 2.
     */
    @Query("select * from khachhang_otp where username_otp = :usernameotp and trangthai_kichhoat < 2 allow filtering")
    Optional<KhachhangOTP> findByUsernameotpAndTrangthaikichhoat(@Param("usernameotp") String usernameotp);

    /**
     * Both the system username and the system code must match, so the same username on another
     * system is not returned.
     */
    @Query("select * from khachhang_otp where username_hethong = :usernamehethong and ma_hethong = :mahethong and trangthai_kichhoat < 2 allow filtering")
    Optional<KhachhangOTP> findByUsernamehethongAndMahethongAndTrangthaikichhoat(@Param("usernamehethong") String usernamehethong, @Param("mahethong") String mahethong);

    @Query("select * from khachhang_otp where sdt = :sdt and ma_hethong = :mahethong and trangthai_kichhoat < 2 allow filtering")
    Optional<KhachhangOTP> findBySdtAndMahethongAndTrangthaikichhoat(@Param("sdt") String sdt, @Param("mahethong") String mahethong);

    @Query("select * from khachhang_otp where username_otp = :usernameotp and email = :email and trangthai_kichhoat < 2 allow filtering")
    Optional<KhachhangOTP> findByUsernameotpAndEmailAndTrangthaikichhoat(@Param("usernameotp") String usernameotp, @Param("email") String email);

    /**
     * Unlike the inherited findById, this also drops a row whose status is 2 or more and returns
     * an empty Optional for it.
     */
    @Query("select * from khachhang_otp where id = :id and trangthai_kichhoat < 2 allow filtering")
    Optional<KhachhangOTP> findByIdAndTrangthaikichhoat(@Param("id") UUID id);

    @Query("select * from khachhang_otp where username_otp = :usernameotp and trangthai_kichhoat = :trangThai allow filtering")
    Optional<KhachhangOTP> findByUsernameotpAndTrangthaikichhoat(@Param("usernameotp") String usernameotp,
			@Param("trangThai") int trangThai);

    /**
     * Works like the two-argument overload but is also restricted to one system code.
     */
    @Query("select * from khachhang_otp where username_otp = :usernameotp and trangthai_kichhoat = :trangThai and ma_hethong = :mahethong allow filtering")
    Optional<KhachhangOTP> findByUsernameotpAndTrangthaikichhoatAndMahethong(@Param("usernameotp") String usernameotp,
    @Param("trangThai") int trangThai, @Param("mahethong") String mahethong);

    @Query("select * from khachhang_otp where username_hethong = :usernamehethong and trangthai_kichhoat < 2 allow filtering")
    Optional<KhachhangOTP> findByUsernamehethongAndTrangthaikichhoat(@Param("usernamehethong") String usernamehethong);

}
