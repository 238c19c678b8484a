/*
 * Reads customer request rows by OTP username, either capped by a row count or also bounded by a
 * creation time. A default method reduces the capped result to the newest row.
 */
package com.talrolor.otp.repository;

import com.talrolor.otp.entities.KhachhangYeucau;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.cassandra.repository.CassandraRepository;
import org.springframework.data.cassandra.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface KhachhangYeucauRepository extends CassandraRepository<KhachhangYeucau, UUID>{
    /**
     * The customer's newest request, by ngaytao; Cassandra's own row order is not by time.
     */
    default KhachhangYeucau findLastByUsernameotp(String usernameotp) {
        // Passing Integer.MAX_VALUE as the limit loads every row for the username, and the method
        // then keeps the greatest ngaytao; when there are no rows it returns null.
        return findByLimit(usernameotp, Integer.MAX_VALUE).stream()
                .max(Comparator.comparing(KhachhangYeucau::getNgaytao)).orElse(null);
    }

    /**
     * Keeps rows created at or before ngaytao and stops after limit rows in Cassandra's order, so
     * those rows need not be the latest ones.
     */
    @Query("SELECT * FROM khachhang_yeucau where username_otp = :username and ngaytao <= :ngaytao limit :limit ALLOW FILTERING")
    List<KhachhangYeucau> findByNgaytaoLimit(@Param("username") String username, @Param("ngaytao") Date ngaytao, @Param("limit") Integer limit);

    @Query("SELECT * FROM khachhang_yeucau where username_otp = :username limit :limit ALLOW FILTERING")
    List<KhachhangYeucau> findByLimit(@Param("username") String username, @Param("limit") Integer limit);
}
