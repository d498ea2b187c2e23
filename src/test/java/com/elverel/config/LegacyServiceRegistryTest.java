/*
 * Tests how a registry reads service instances from a settings text. It covers per-proc services
 * whose ports step by one, services gated by enable flags, host-list services and ha2 variants.
 * Each test builds the registry from text, calls fetch and compares describe lines of host, id and
 * ports. The last test checks that register matches an instance on every port it names and returns
 * that instance's service and id.
 */
package com.elverel.config;

import static com.elverel.config.TestSupport.app;
import static com.elverel.config.TestSupport.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class LegacyServiceRegistryTest
{
    /**
     * Worker1's vizqlserver procs value is not a number, and only worker0's vizportal has a
     * recommendations port. The gateway is enabled only on worker0, and vizhub and hyper have
     * ports but no public.enabled or features.HyperOnServer setting.
     */
    private static final String WORKERS =
        "worker.hosts=h1,h2\n"
        + "worker0.vizqlserver.procs=2\nworker0.vizqlserver.port=9100\n"
        + "worker1.vizqlserver.procs=two\nworker1.vizqlserver.port=9100\n"
        + "worker0.vizportal.procs=1\nworker0.vizportal.port=8600\n"
        + "worker0.vizportal.recommendations.port=8700\n"
        + "worker1.vizportal.procs=1\nworker1.vizportal.port=8600\n"
        + "worker0.gateway.enabled=true\nworker0.gateway.port=80\nworker1.gateway.port=80\n"
        + "worker0.vizhub.port=7000\n"
        + "worker0.hyper.enabled=true\nworker0.hyper.port=7700\n"
        + "worker0.haas.port=5000\nworker0.haas.grpc.port=5001\nworker1.haas.port=5000\n";

    @Test
    void fetchReadsProcEnabledAndPerWorkerServices()
    {
        final LegacyServiceRegistry registry = new LegacyServiceRegistry(app(WORKERS));
        // Two vizqlserver procs on worker0 at port 9100 are expected as ids 0:0 and 0:1, with
        // ports 9100 and 9101.
        registry.fetch();

        // worker1's procs are no number, so only worker0's are read.
        assertEquals(List.of("h1 0:0 {primary=9100, status=9100}", "h1 0:1 {primary=9101, status=9101}"),
            describe(registry, "vizqlserver"));
        // recommendations is listed as its own service from worker0's recommendations port, with
        // id 0:0 and only a primary port.
        assertEquals(List.of("h1 0:0 {primary=8700}"), describe(registry, "recommendations"));
        // Only worker0 has gateway.enabled=true, so gateway lists one instance whose id is the
        // worker index.
        assertEquals(List.of("h1 0 {primary=80, status=80}"), describe(registry, "gateway"));
        // The request router stands in for the gateway where vizportal runs without one.
        assertEquals(List.of("h2 1 {primary=80, status=80}"), describe(registry, "requestrouter"));
        // haas needs its grpc port too.
        assertEquals(List.of("h1 0 {primary=5000, status=5000, grpc=5001}"), describe(registry, "haas"));
        // vizhub and hyper stay empty here although their ports are set.
        assertEquals(List.of(), describe(registry, "vizhub"));
        assertEquals(List.of(), describe(registry, "hyper"));

        // Adding public.enabled and features.HyperOnServer turns on vizhub and hyper for worker0,
        // the only worker with their ports.
        final LegacyServiceRegistry enabled =
            new LegacyServiceRegistry(app(WORKERS + "public.enabled=true\nfeatures.HyperOnServer=true\n"));
        enabled.fetch();
        assertEquals(List.of("h1 0 {primary=7000, status=7000}"), describe(enabled, "vizhub"));
        assertEquals(List.of("h1 0 {primary=7700, status=7700}"), describe(enabled, "hyper"));
    }

    @Test
    void fetchReadsDataengineCacheAndZookeeper()
    {
        // dataengine0 has a host and 2 procs, and cacheserver lists host:port pairs plus one entry
        // without a port. Zookeeper adds leader and election ports.
        final LegacyServiceRegistry registry = new LegacyServiceRegistry(app(
            "worker.hosts=h1,h2\n"
            + "dataengine0.host=h2\ndataengine0.port=27042\ndataengine0.procs=2\n"
            + "cacheserver.hosts=c2:6379, c1:6380, bad\n"
            + "worker0.zookeeper.procs=2\nworker0.zookeeper.port=12000\n"
            + "worker1.zookeeper.procs=1\nworker1.zookeeper.port=12000\n"
            + "zookeeper.config.leaderPort=13000\nzookeeper.config.leaderElectPort=14000\n"));
        registry.fetch();

        // Two dataengine procs from 27042 give ports 27042 and 27043, with the proc index as id.
        assertEquals(List.of("h2 0 {primary=27042, status=27042}", "h2 1 {primary=27043, status=27043}"),
            describe(registry, "dataengine"));
        // cacheserver keeps the listed order c2, c1, with ids by position; the entry "bad" has no
        // port and yields nothing.
        assertEquals(List.of("c2 0 {primary=6379, status=6379}", "c1 1 {primary=6380, status=6380}"),
            describe(registry, "cacheserver"));
        // Each zookeeper proc shifts primary, leader and election ports by its proc index, so proc
        // 1 on worker0 gets 12001, 13001 and 14001.
        assertEquals(List.of(
            "h1 0:0 {primary=12000, status=12000, leader=13000, leaderElect=14000}",
            "h1 0:1 {primary=12001, status=12001, leader=13001, leaderElect=14001}",
            "h2 1:0 {primary=12000, status=12000, leader=13000, leaderElect=14000}"),
            describe(registry, "zookeeper"));
        // With neither ha2.enabled nor a cluster port set, clustercontroller lists nothing.
        assertEquals(List.of(), describe(registry, "clustercontroller"));

        // The extract connection server and port take the place of dataengine0's host and port,
        // here with one proc.
        final LegacyServiceRegistry extract = new LegacyServiceRegistry(app(
            "vizqlserver.extract.connection.server=x1\nvizqlserver.extract.connection.port=27000\n"
            + "dataengine0.procs=1\n"));
        extract.fetch();
        assertEquals(List.of("x1 0 {primary=27000, status=27000}"), describe(extract, "dataengine"));
    }

    @Test
    void fetchReadsHa2DataengineAndClusterController()
    {
        // With ha2.enabled, dataengine procs come per worker from one shared dataengine.port, and
        // clustercontroller is listed on every worker.
        final LegacyServiceRegistry registry = new LegacyServiceRegistry(app(
            "worker.hosts=h1,h2\nha2.enabled=true\n"
            + "dataengine.port=27042\nworker0.dataengine.procs=1\nworker1.dataengine.procs=2\n"
            + "cluster.status.port=12012\ncluster.storage.port=29999\n"));
        registry.fetch();

        // worker1's two procs give ids 1:0 and 1:1 with ports 27042 and 27043.
        assertEquals(List.of("h1 0:0 {primary=27042, status=27042}", "h2 1:0 {primary=27042, status=27042}",
                "h2 1:1 {primary=27043, status=27043}"),
            describe(registry, "dataengine"));
        // Each worker gets one clustercontroller, with the worker index as id, the status port
        // doubling as primary and the storage port beside it.
        assertEquals(List.of("h1 0 {primary=12012, status=12012, storage=29999}",
                "h2 1 {primary=12012, status=12012, storage=29999}"),
            describe(registry, "clustercontroller"));
    }

    @Test
    void registerMatchesAnInstanceOnEveryNamedPort()
    {
        final LegacyServiceRegistry registry = new LegacyServiceRegistry(app(WORKERS));
        // Primary and status 9101 are carried only by proc 1 on worker0.
        final ServiceRegistrationInfo info = new ServiceRegistrationInfo.Builder()
            .service("vizqlserver").host("h1").port(StandardPort.PRIMARY, 9101).port(StandardPort.STATUS, 9101)
            .build();

        final ServiceRegistrationResult result = registry.register(info);
        assertEquals("vizqlserver", result.getServiceRegistrationId().getService());
        assertEquals("0:1", result.getServiceRegistrationId().getId());
        // unregister takes the id that register returned.
        registry.unregister(result.getServiceRegistrationId());

        // Status 9100 with primary 9101 matches no instance, since 0:0 has primary 9100; register
        // is expected to throw IllegalStateException.
        final ServiceRegistrationInfo otherStatus =
            new ServiceRegistrationInfo.Builder().copyOf(info).port(StandardPort.STATUS, 9100).build();
        assertThrows(IllegalStateException.class, () -> registry.register(otherStatus));
    }
}
