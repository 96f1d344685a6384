/*
 * Tests that launch the trigger module through the JobModuleRunner stub with command-line options,
 * then check the job status and the task entries in the step's execution context. Each entry's key
 * is a task name and its value is the submitted command fields joined by semicolons, followed by
 * an outcome text. ComputeClient is the stub client: it throws on a missing computing node and
 * runs submitted tasks on a local daemon thread. The last test calls TriggerTasklet directly,
 * without the module's option defaults.
 */
package com.draledor.app.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.scope.context.StepContext;
import org.springframework.batch.test.MetaDataInstanceFactory;

import com.draledor.adf.curation.ComputeClient;

import xd.JobModuleRunner;

/** Launches the trigger module as its host does: config/trigger.xml, TriggerMetaData, TriggerTasklet. */
class TriggerJobTest {

    /**
     * This is the outcome suffix expected after a submission that does not wait; the delta test
     * passes it through Pattern.quote because it contains a period.
     */
    private static final String SUBMITTED = ", successfully submit, don't wait for job executing.";

    /**
     * Any option name that the options class does not annotate makes the runner throw
     * IllegalArgumentException before the job starts.
     */
    private static JobExecution launch(String... options) throws Exception {
        return JobModuleRunner.launch("trigger", options);
    }

    /** The step's task entries, Spring Batch's own batch.* keys left out. */
    private static List<Map.Entry<String, Object>> tasks(JobExecution execution) {
        // Only the first step execution is read, because the trigger job is expected to have one
        // step.
        return execution.getStepExecutions().iterator().next().getExecutionContext().entrySet().stream()
                .filter(entry -> !entry.getKey().startsWith("batch.")).collect(Collectors.toList());
    }

    private static Map.Entry<String, Object> onlyTask(JobExecution execution) {
        List<Map.Entry<String, Object>> tasks = tasks(execution);
        // Fails the test unless exactly one task entry was recorded.
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    @Test
    void submitsWithoutWaiting() throws Exception {
        JobExecution execution = launch("--projectName=sales", "--xml=conf/job.xml",
                "--executeFile=rules/job.drl", "--computingNode=node1");
        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
        Map.Entry<String, Object> task = onlyTask(execution);
        // The expected key is App, the project, the xml base name without folder or extension, and
        // digits; here that is sales and job. The key is also the failure message.
        assertTrue(task.getKey().matches("App-sales-job-\\d+"), task.getKey());
        assertEquals("conf/job.xml;rules/job.drl;node1;-type F;3" + SUBMITTED, task.getValue());
    }

    @Test
    void successfulSubmissionClosesTheClient() throws Exception {
        // With CALLS_REAL_METHODS, the constructed client runs the stub's real connect and
        // submitTask while Mockito records the calls; without it, the mock would do nothing.
        try (MockedConstruction<ComputeClient> clients = mockConstruction(ComputeClient.class,
                withSettings().defaultAnswer(CALLS_REAL_METHODS))) {
            launch("--xml=conf/job.xml", "--executeFile=rules/job.drl", "--computingNode=node1");
            verify(clients.constructed().get(0)).close();
        }
    }

    @Test
    void waitsUntilTheTaskIsDone(@TempDir Path dir) throws Exception {
        // Real files are needed here because the stub's task thread reports FAILED unless both
        // paths are readable regular files. Tests that do not wait never read that result.
        Path xml = Files.writeString(dir.resolve("job.xml"), "<job/>");
        Path rules = Files.writeString(dir.resolve("job.drl"), "rule");
        long start = System.currentTimeMillis();
        JobExecution execution = launch("--xml=" + xml, "--executeFile=" + rules,
                "--computingNode=node1", "--waitJobDone=true");
        // The stub task finishes almost at once, so this wait of at least 10 seconds is expected
        // to come from the tasklet's side.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
        // FINISHED is what the stub's checkJobStatus returns once both files pass its check.
        assertEquals(xml + ";" + rules + ";node1;-type F;3, successfully submit,and it's finished executing,"
                + " status:FINISHED", onlyTask(execution).getValue());
    }

    @Test
    void deltaModeSubmitsAConditionFromDeltaDaysBack() throws Exception {
        long start = System.currentTimeMillis();
        JobExecution execution = launch("--xml=conf/job.xml", "--executeFile=rules/job.drl",
                "--computingNode=node1", "--delta=true", "--deltaField=updated", "--deltaDay=2");
        long end = System.currentTimeMillis();
        String value = (String) onlyTask(execution).getValue();
        // Delta mode is expected to replace "-type F" with "-type CF" and a condition on the delta
        // field against epoch milliseconds.
        Matcher command = Pattern.compile("conf/job.xml;rules/job.drl;node1;-type CF -condition updated>(\\d+);3"
                + Pattern.quote(SUBMITTED)).matcher(value);
        assertTrue(command.matches(), value);
        // With deltaDay=2, 2*24*60*60*1000 is 172,800,000 ms. Adding it back to the condition's
        // value must land inside the launch window, which proves the value was taken as now minus
        // two days.
        long cutoff = Long.parseLong(command.group(1)) + 2 * 24 * 60 * 60 * 1000L;
        assertTrue(start <= cutoff && cutoff <= end);
    }

    @Test
    void missingXmlOrExecuteFileSubmitsNothing() throws Exception {
        // Each run omits one of the two files; the job must still complete and record no task
        // entry.
        for (String option : new String[] {"--xml=conf/job.xml", "--executeFile=rules/job.drl"}) {
            JobExecution execution = launch(option, "--computingNode=node1");
            assertEquals(BatchStatus.COMPLETED, execution.getStatus());
            assertEquals(List.of(), tasks(execution));
        }
    }

    @Test
    void failedSubmissionFailsTheJobAndRecordsIt() throws Exception {
        // With no computingNode, the stub's connect throws on the null node. The job fails, and
        // the recorded command keeps an empty node field between the semicolons.
        JobExecution execution = launch("--xml=conf/job.xml", "--executeFile=rules/job.drl");
        assertEquals(BatchStatus.FAILED, execution.getStatus());
        assertEquals("conf/job.xml;rules/job.drl;;-type F;3, exception occured.", onlyTask(execution).getValue());
    }

    @Test
    void taskNameFromXmlWithoutFolderAndNoProjectName() throws Exception {
        JobExecution execution = launch("--xml=job.xml", "--executeFile=job.drl", "--computingNode=node1");
        String key = onlyTask(execution).getKey();
        // Without a folder or a projectName, the key has only the xml base name: App-job-digits.
        assertTrue(key.matches("App-job-\\d+"), key);
    }

    @Test
    void launcherCommandServesTheFirstExecutionOnlyWithoutDatePattern() throws Exception {
        // Because the tasklet is built directly, no module defaults apply, which is why the last
        // command field is 0 here, not 3.
        TriggerTasklet tasklet = new TriggerTasklet();
        tasklet.setXml("conf/job.xml");
        tasklet.setExecuteFile("rules/job.drl");
        tasklet.setComputingNode("node1");
        tasklet.setLauncherCommand("-time 5 -from dd/MM/yyyy");
        // On the first run, the launcher command is used with its date pattern removed, leaving
        // "-from ". On the second run it falls back to "-type F", so the command serves only once.
        assertEquals("conf/job.xml;rules/job.drl;node1;-time 5 -from ;0" + SUBMITTED, execute(tasklet));
        assertEquals("conf/job.xml;rules/job.drl;node1;-type F;0" + SUBMITTED, execute(tasklet));
    }

    private static Object execute(TriggerTasklet tasklet) throws Exception {
        // Each call creates a fresh StepExecution that no Spring Batch step has run, so its
        // context holds only the tasklet's own entry and the first entry is that one.
        StepExecution step = MetaDataInstanceFactory.createStepExecution();
        tasklet.execute(step.createStepContribution(), new ChunkContext(new StepContext(step)));
        return step.getExecutionContext().entrySet().iterator().next().getValue();
    }
}
