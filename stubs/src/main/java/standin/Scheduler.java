// Stand-in for the host's SchedulerService: runs each scheduled job once, at its Schedule's time,
// through the JobRunner registered for its key.
package standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scheduler implements SchedulerService {
    private static final Logger LOG = LoggerFactory.getLogger(Scheduler.class);
    private final ScheduledExecutorService executor_m = Executors.newSingleThreadScheduledExecutor();
    private final Map<JobRunnerKey, JobRunner> runners_m = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs_m = new ConcurrentHashMap<>();

    private class Job implements JobDetails, JobRunnerRequest {
        private final JobId jobId_m;
        private final JobConfig config_m;
        private ScheduledFuture<?> future_m;

        Job(JobId jobId, JobConfig config) {
            jobId_m = jobId;
            config_m = config;
        }

        @Override
        public JobId getJobId() {
            return jobId_m;
        }

        @Override
        public JobRunnerKey getJobRunnerKey() {
            return config_m.getJobRunnerKey();
        }

        @Override
        public Schedule getSchedule() {
            return config_m.getSchedule();
        }

        void run() {
            jobs_m.remove(jobId_m, this);
            JobRunner runner = runners_m.get(getJobRunnerKey());
            if (runner == null) {
                LOG.warn("No job runner for {}", getJobRunnerKey());
                return;
            }
            LOG.info("Job {} done: {}", jobId_m, runner.runJob(this));
        }
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners_m.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners_m.remove(jobRunnerKey);
    }

    /**
     * Only the schedule's run-once time is read, so a job with a repeating schedule runs a single
     * time here, unlike the host's SchedulerService, which keeps running it on its schedule; a
     * missing run-once time gives a delay of 0, and so does a time already past (run time 5,000 ms
     * ago: max(0, -5000) = 0), so the job starts at once.
     */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        unscheduleJob(jobId);
        Date runTime = jobConfig.getSchedule().getRunOnceTime();
        long delay = runTime == null ? 0 : Math.max(0, runTime.getTime() - System.currentTimeMillis());
        Job job = new Job(jobId, jobConfig);
        jobs_m.put(jobId, job);
        job.future_m = executor_m.schedule(job::run, delay, TimeUnit.MILLISECONDS);
        LOG.info("Scheduled job {} to run in {} ms", jobId, delay);
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs_m.remove(jobId);
        if (job != null) {
            job.future_m.cancel(false);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs_m.get(jobId);
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return jobs_m.values().stream().filter(j -> j.getJobRunnerKey().equals(jobRunnerKey)).collect(Collectors.toList());
    }

    public void shutdown() {
        executor_m.shutdownNow();
    }
}
