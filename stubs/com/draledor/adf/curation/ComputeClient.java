/*
 * Stand-in for the maker's compute-cluster client, which no registry serves. Its computing node is
 * this machine: a submitted task runs on a daemon thread here and checks that its xml and execute
 * file are readable files; it runs no drools or jar engine.
 */
package com.draledor.adf.curation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ComputeClient {

    /** Tasks by id, kept across clients so that a later client can poll them. */
    private static final Map<String, CompletableFuture<String>> TASKS = new ConcurrentHashMap<>();

    private String node;

    public void connect(String node) {
        if (node == null || node.isBlank()) {
            throw new IllegalArgumentException("no computing node given");
        }
        this.node = node;
    }

    public void submitTask(String taskId, String xml, String executeFile, String launcherCommand,
                           int partition) {
        if (node == null) {
            throw new IllegalStateException("not connected to a computing node");
        }
        TASKS.put(taskId, CompletableFuture.supplyAsync(() -> run(xml, executeFile), command -> {
            Thread thread = new Thread(command, taskId);
            thread.setDaemon(true);
            thread.start();
        }));
    }

    private static String run(String xml, String executeFile) {
        for (String file : new String[] {xml, executeFile}) {
            if (!Files.isRegularFile(Path.of(file)) || !Files.isReadable(Path.of(file))) {
                return "FAILED: " + file + " not found";
            }
        }
        return "FINISHED";
    }

    public boolean isJobDone(String taskId) {
        return TASKS.get(taskId).isDone();
    }

    public String checkJobStatus(String taskId) {
        return TASKS.get(taskId).getNow("RUNNING");
    }

    public void close() {
        node = null;
    }
}
