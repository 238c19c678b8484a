/*
 * Supplies the Spring Data Cassandra connection settings from application properties and has the
 * library create the keyspace and the mapped entities' tables at startup when they are absent. The
 * four fields are filled by property injection before the framework calls the overridden getters,
 * so each getter just returns its field.
 */
package com.talrolor.otp;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.cassandra.config.AbstractCassandraConfiguration;
import org.springframework.data.cassandra.config.SchemaAction;
import org.springframework.data.cassandra.core.cql.keyspace.CreateKeyspaceSpecification;

/**
 * Connects to Cassandra and, on an empty one, creates the keyspace and the entities' tables.
 */
@Configuration
public class CassandraConfig extends AbstractCassandraConfiguration {
    @Value("${spring.data.cassandra.keyspace-name}")
    private String keyspaceName;
    @Value("${spring.data.cassandra.contact-points}")
    private String contactPoints;
    @Value("${spring.data.cassandra.port}")
    private int port;
    @Value("${spring.data.cassandra.local-datacenter}")
    private String localDataCenter;

    @Override
    protected String getKeyspaceName() {
        return keyspaceName;
    }

    @Override
    protected String getContactPoints() {
        return contactPoints;
    }

    @Override
    protected int getPort() {
        return port;
    }

    @Override
    protected String getLocalDataCenter() {
        return localDataCenter;
    }

    @Override
    protected List<CreateKeyspaceSpecification> getKeyspaceCreations() {
        // ifNotExists keeps startup repeatable against a keyspace that already exists; simple
        // replication ignores datacenter topology.
        return List.of(CreateKeyspaceSpecification.createKeyspace(keyspaceName).ifNotExists().withSimpleReplication());
    }

    @Override
    public SchemaAction getSchemaAction() {
        // Existing tables are left as they are, so a changed entity does not alter a table that
        // was already created.
        return SchemaAction.CREATE_IF_NOT_EXISTS;
    }
}
