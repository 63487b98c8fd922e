// Stand-in for the platform's monitoring, humantask and governance servers: in-memory implementations on one port.
package fr.belmerix.gind.standin;

import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.gov.core_gov.*;
import fr.belmerix.gind.humantask.*;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.*;

import jakarta.jws.WebService;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInServers {

    private static final Logger LOG = LoggerFactory.getLogger(StandInServers.class);

    public static ProcessMonitoringStandIn monitoring;
    public static HumantaskStandIn humantask;
    public static CoreGovStandIn coreGov;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9091);
    }

    /** Publishes fresh stores at /ProcessMonitoring, /HumanTask and /GovCore (starting the server on that port if needed). */
    public static synchronized void start(int port) throws Exception {
        monitoring = new ProcessMonitoringStandIn();
        humantask = new HumantaskStandIn();
        coreGov = new CoreGovStandIn();
        StaticJettyServer server = StaticJettyServer.getInstance();
        server.start("localhost", port);
        for (Map.Entry<String, Object> service : Map.<String, Object>of("/ProcessMonitoring", monitoring, "/HumanTask", humantask, "/GovCore", coreGov).entrySet()) {
            server.unpublish(service.getKey());
            server.publish(service.getKey(), service.getValue());
            LOG.info("Stand-in service at http://localhost:{}{}", port, service.getKey());
        }
    }

    @WebService(endpointInterface = "fr.belmerix.gind.processmonitoring.ProcessMonitoringItf")
    public static class ProcessMonitoringStandIn implements ProcessMonitoringItf {

        /** Instances by id. */
        public final Map<String, GJaxbInstanceInfo> instances = new ConcurrentHashMap<>();

        public GJaxbInstanceInfo findByProcessInstanceId(String processInstanceId) {
            return instances.values().stream().filter(i -> processInstanceId != null && processInstanceId.equals(i.getProcessInstanceId())).findFirst().orElse(null);
        }

        @Override
        public GJaxbAddProcessInstanceResponse addProcessInstance(GJaxbAddProcessInstance parameters) {
            GJaxbInstanceInfo info = parameters.getInstanceInfo();
            info.setId(UUID.randomUUID().toString());
            instances.put(info.getId(), info);
            GJaxbAddProcessInstanceResponse response = new GJaxbAddProcessInstanceResponse();
            response.setId(info.getId());
            return response;
        }

        @Override
        public GJaxbGetProcessInstanceResponse getProcessInstance(GJaxbGetProcessInstance parameters) {
            GJaxbGetProcessInstanceResponse response = new GJaxbGetProcessInstanceResponse();
            response.setInstanceInfo(findByProcessInstanceId(parameters.getProcessInstanceId()));
            return response;
        }

        @Override
        public GJaxbUpdateProcessInstanceResponse updateProcessInstance(GJaxbUpdateProcessInstance parameters) {
            GJaxbInstanceInfo update = parameters.getInstanceInfo();
            GJaxbInstanceInfo stored = update.getId() != null ? instances.get(update.getId()) : findByProcessInstanceId(update.getProcessInstanceId());
            if (stored == null) {
                LOG.warn("Monitoring: no instance {} / {} to update", update.getId(), update.getProcessInstanceId());
            } else {
                // a cancelled instance keeps that status: what its engine reports after the cancel does not change it
                if (update.getStatus() != null && stored.getStatus() != GJaxbProcessStatusType.CANCELLED) {
                    stored.setStatus(update.getStatus());
                }
                if (update.getEndAt() != null) {
                    stored.setEndAt(update.getEndAt());
                }
                if (update.getTime() != 0) {
                    stored.setTime(update.getTime());
                }
            }
            return new GJaxbUpdateProcessInstanceResponse();
        }

        @Override
        public GJaxbDeleteProcessInstanceResponse deleteProcessInstance(GJaxbDeleteProcessInstance parameters) {
            instances.values().removeIf(i -> parameters.getProcessInstanceId().equals(i.getProcessInstanceId()));
            return new GJaxbDeleteProcessInstanceResponse();
        }
    }

    @WebService(endpointInterface = "fr.belmerix.gind.humantask.Humantask")
    public static class HumantaskStandIn implements Humantask {

        /** Tasks by deployedTaskId; tests put them here (the engine only finds, updates and removes). */
        public final Map<String, GJaxbTask> tasks = new ConcurrentHashMap<>();

        /** A task belongs to an instance when its node has a property processInstanceId of that value. */
        @Override
        public GJaxbFindTasksByProcessInstanceIdResponse findTasksByProcessInstanceId(GJaxbFindTasksByProcessInstanceId parameters) {
            GJaxbFindTasksByProcessInstanceIdResponse response = new GJaxbFindTasksByProcessInstanceIdResponse();
            for (GJaxbTask task : tasks.values()) {
                for (GJaxbProperty p : task.getNode() == null ? List.<GJaxbProperty>of() : task.getNode().getProperty()) {
                    if ("processInstanceId".equals(p.getName()) && parameters.getProcessInstanceId().equals(p.getValue())) {
                        response.getTask().add(task);
                    }
                }
            }
            return response;
        }

        @Override
        public GJaxbRemoveTaskResponse removeTask(GJaxbRemoveTask parameters) {
            tasks.remove(parameters.getId());
            return new GJaxbRemoveTaskResponse();
        }

        @Override
        public GJaxbUpdateTaskResponse updateTask(GJaxbUpdateTask parameters) {
            tasks.put(parameters.getDeployedTaskId(), parameters.getTask());
            return new GJaxbUpdateTaskResponse();
        }
    }

    @WebService(endpointInterface = "fr.belmerix.gind.gov.core_gov.CoreGov")
    public static class CoreGovStandIn implements CoreGov {

        /** The queries received, in order. */
        public final List<GJaxbQuery> queries = new CopyOnWriteArrayList<>();

        @Override
        public GJaxbQueryResponse query(GJaxbQuery parameters) {
            queries.add(parameters);
            LOG.info("CoreGov query #{}: {}", queries.size(), parameters.getQuery());
            GJaxbQueryResponse response = new GJaxbQueryResponse();
            response.setResult("query #" + queries.size() + " received");
            return response;
        }
    }
}
