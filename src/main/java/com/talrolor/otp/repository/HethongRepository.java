/*
 * Spring Data Cassandra repository for hethong rows keyed by UUID. Besides the inherited CRUD
 * methods, it adds three CQL lookups by system code and username, each with ALLOW FILTERING so
 * that Cassandra runs the filter even when it has to scan rows.
 */
package com.talrolor.otp.repository;

import com.talrolor.otp.entities.Hethong;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.cassandra.repository.CassandraRepository;
import org.springframework.data.cassandra.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface HethongRepository extends CassandraRepository<Hethong, UUID> {

    @Query("select * from hethong where ma_hethong = :mahethong allow filtering")
    List<Hethong> findByMahethong(@Param("mahethong") String mahethong);

    @Query("select * from hethong where username = :username and ma_hethong = :mahethong allow filtering")
	Optional<Hethong> findByUsernameAndMahethong(@Param("username") String username, @Param("mahethong") String mahethong);

    @Query("select * from hethong where username = :username allow filtering")
    Optional<Hethong> findByUsername(@Param("username") String username);
    
}
