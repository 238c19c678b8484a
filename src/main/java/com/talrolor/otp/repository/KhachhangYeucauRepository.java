package com.talrolor.otp.repository;

import com.talrolor.otp.entities.KhachhangYeucau;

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
     * LIMIT 1 without ORDER BY returns whichever row Cassandra reads first, not necessarily the
     * newest.
     */
    @Query("select * from khachhang_yeucau where username_otp = :usernameotp LIMIT 1 allow filtering")
    KhachhangYeucau findLasrByUsernameotp(@Param("usernameotp") String usernameotp);

    /**
     * Rows are filtered on ngaytao at or before the given time, then capped at limit; order
     * follows storage, not creation time.
     */
    @Query("SELECT * FROM khachhang_yeucau where username_otp = :username and ngaytao <= :ngaytao limit :limit ALLOW FILTERING")
    List<KhachhangYeucau> findByNgaytaoLimit(@Param("username") String username, @Param("ngaytao") Date ngaytao, @Param("limit") Integer limit);

    /**
     * Returns at most limit rows for the user in storage order.
     */
    @Query("SELECT * FROM khachhang_yeucau where username_otp = :username limit :limit ALLOW FILTERING")
    List<KhachhangYeucau> findByLimit(@Param("username") String username, @Param("limit") Integer limit);
}
