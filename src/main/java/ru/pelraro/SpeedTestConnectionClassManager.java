/*
 * Measures connection quality by timing small HTTP POST round trips to a speed-test host and
 * smoothing the results. Each run builds a BandwidthSamplingCommand that takes several timed
 * samples, folds their kilobit rates into the shared bandwidthStats average and maps that average
 * onto a ConnectionQuality using the configured bandwidth thresholds. The result is observed on
 * the main thread and applied unless the command was cancelled. Runs are started by start and by
 * reset, so every return to the foreground starts one. Connectivity broadcasts that show a new
 * mobile subtype or a switch to Wi-Fi also start a run.
 */
package ru.pelraro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.LifecycleHandler.BackgroundForegroundListener;
import ru.pelraro.utils.safeutils.SafeReceiverUtils;

class SpeedTestConnectionClassManager extends MailRuConnectionClassManager implements CommandCompleteListener, BackgroundForegroundListener {
    /**
     * These hold the last seen network type and mobile subtype, with -1 meaning none. The change
     * listener uses them to skip broadcasts that do not change the network.
     */
    private int lastNetworkType = -1;
    private int lastNetworkSubtype = -1;

    /**
     * Averages kilobit rates across runs: the first five samples give an exact mean and later ones
     * a weighted blend. Every method locks the instance, so an update of average and count happens
     * as one unit.
     */
    private static class RunningAverage {
        private int average;
        private int sampleCount;

        public void addSample(int value) {
            synchronized (this) {
                if (sampleCount == 0) {
                    average = value;
                } else if (sampleCount < 5) {
                    // Incremental mean: with an average of 100 after one sample, adding 200 gives
                    // (100*1+200)/2 = 150.
                    average = (average * sampleCount + value) / (sampleCount + 1);
                } else {
                    // Low pass IIR filter
                    average = (int) (0.05 * value + 0.95 * average);
                }

                // From the sixth sample on, each value moves the average by 5%: an average of 1000
                // and a value of 2000 give 0.05*2000 + 0.95*1000 = 1050.
                sampleCount++;
            }
        }

        public int getAverage() {
            synchronized (this) {
                return average;
            }
        }

        public void reset() {
            synchronized (this) {
                // -1 marks no data. qualityForSpeed treats anything below 10 as UNKNOWN, so a
                // reset average yields UNKNOWN until new samples arrive.
                average = -1;
                sampleCount = 0;
            }
        }
    }

    /**
     * One instance is shared by every sampling command, so the average carries over from run to
     * run until a failed run resets it.
     */
    private final RunningAverage bandwidthStats = new RunningAverage();

    protected SpeedTestConnectionClassManager(Context context, NetworkInfoProvider applicationConstants) {
        super(context, applicationConstants);

        // Seeds lastNetworkType with 1 for connected Wi-Fi, 0 for another connected network and -1
        // when there is none. These values line up with the platform's TYPE_WIFI and TYPE_MOBILE,
        // which the listener compares against.
        lastNetworkType = getNetworkType();
    }

    private int getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return -1;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is neither connected nor connecting counts as none.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return -1;
        }
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    private final BroadcastReceiver networkReceiver = new NetworkStateChangeReceiver(new NetworkChangeListener());

    private void runSpeedTest() {
        startSpeedTestCommand();
    }

    private void startSpeedTestCommand() {
        // Thresholds are read from the current configuration on every run, so configuration
        // changes apply to the next test.
        BandwidthConstants constants = Locator.from(getContext()).locate(ConfigurationProvider2.class).getConfiguration().getBandwidthConstants();
        // The URL string resource becomes the host name used for the socket connection and the
        // Host header. The shared bandwidthStats is handed over by reference.
        final BandwidthSamplingCommand.SamplingParams params = new BandwidthSamplingCommand.SamplingParams(
                getContext().getString(com.my.mail.R.string.speed_test_url), bandwidthStats, constants);
        final BandwidthSamplingCommand command = new BandwidthSamplingCommand(params);
        // Completion is observed on the main thread executor, so onCommandComplete and
        // setConnectionQuality run there.
        command.execute(RequestArbiter.from(getContext()))
                .observe(MainThreadProvider.getMainThreadExecutor(), new CommandCompleteCallback<ConnectionQuality>() {
                    @Override
                    public void onComplete() {
                        SpeedTestConnectionClassManager.this.onCommandComplete(command);
                    }
                });
    }

    @Override
    public void reset() {
        // Clears the base state and then starts a fresh test so a new quality follows.
        // onForeground relies on this.
        super.reset();
        startSpeedTestCommand();
    }

    @Override
    public void start() {
        // A test starts before the receiver is registered, so a quality is produced even if no
        // connectivity broadcast arrives.
        runSpeedTest();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        SafeReceiverUtils.from(getContext())
                .registerReceiver(networkReceiver, filter)
                .execute();
        ((MailApplication) getContext().getApplicationContext()).getLifecycleHandler().addListener(this);
    }

    @Override
    public void stop() {
        SafeReceiverUtils.from(getContext())
                .unregisterReceiver(networkReceiver)
                .execute();
        ((MailApplication) getContext().getApplicationContext()).getLifecycleHandler().removeListener(this);
    }

    @Override
    public void onCommandComplete(Command command) {
        // A cancelled command's result is not applied, so the current quality is kept.
        if (!command.isCancelled()) {
            setConnectionQuality((ConnectionQuality) command.getResult());
        }
    }

    @Override
    public void onBackground(Activity activity) {
        //do nothing
    }

    @Override
    public void onForeground(Activity activity) {
        reset();
    }

    @LogConfig(logTag = "NtpSamplingCommand", logLevel = Level.D)
    private static class BandwidthSamplingCommand extends Command {
        private static final Log LOG = Log.getLog(BandwidthSamplingCommand.class);
        /**
         * Shared across commands. It is used only to fill each request body with random bytes.
         */
        private static Random random = new Random();

        @Override
        protected Object onExecute(CommandContext commandContext) {
            return sampleQuality(commandContext);
        }

        public BandwidthSamplingCommand(SamplingParams params) {
            super(params);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            // Sampling blocks on sockets and sleeps, so it runs on the executor the context
            // provides under the NETWORK key rather than on the caller's thread.
            return commandContext.getSingleCommandExecutor("NETWORK");
        }

        /**
         * With the defaults this takes five samples and sleeps one second after each one,
         * including the last. A run therefore lasts about five seconds plus transfer time.
         */
        protected ConnectionQuality sampleQuality(final CommandContext ctx) {
            List<TransferSample> samples = new ArrayList<>();
            for (int i = 0; i < ((SamplingParams) getParams()).getSampleCount(); i++) {
                samples.add(measureTransfer());
                delay(((SamplingParams) getParams()).getDelayMillis());
            }
            return qualityFromSamples(samples);
        }

        private void delay(int delay) {
            try {
                // An interrupt only cuts the pause short and is logged; sampling goes on with the
                // next transfer.
                TimeUnit.MILLISECONDS.sleep(delay);
            } catch (InterruptedException ex) {
                LOG.d("Delay interrupted", ex);
            }
        }

        /**
         * Opens a socket to port 443 of the host and sends the request line, a Host header and a
         * blank line, then 1400 random bytes. It times from the flush until the first read
         * returns. The sample counts the sent body plus what that read returned, so 1400 bytes
         * read gives 2800 bytes.
         */
        private TransferSample measureTransfer() {
            byte[] bytes1400 = new byte[1400];
            random.nextBytes(bytes1400);
            Socket s = null;
            OutputStream os = null;
            InputStream is = null;
            try {
                s = new Socket(InetAddress.getByName(((SamplingParams) getParams()).getHost()), 443); // TODO constant for port
                // A read that waits longer than one second throws SocketTimeoutException, which is
                // an IOException, so the sample is recorded as failed.
                s.setSoTimeout(1000); // TODO constant for read timeout
                os = new BufferedOutputStream(s.getOutputStream());
                os.write("POST /static.promo/speed-test.bin HTTP/1.1\r\n".getBytes("UTF-8"));
                os.write(("Host: " + ((SamplingParams) getParams()).getHost() + "\r\n").getBytes("UTF-8"));
                os.write("\r\n".getBytes("UTF-8"));
                os.write(bytes1400);
                os.flush();
                long time = System.nanoTime();
                is = s.getInputStream();
                // The response is read into the same buffer; only this first chunk is timed and
                // counted.
                int bytesRead = is.read(bytes1400);
                time = System.nanoTime() - time;
                // Elapsed time is clamped to at least 1 ns so the rate calculation never divides
                // by zero.
                return new TransferSample(Math.max(time, 1), bytesRead + bytes1400.length);
            } catch (IOException ex) {
                LOG.d("Exception while sampling", ex);
            } finally {
                // Each close is attempted on its own and its failure ignored, so one failing close
                // does not skip the others.
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignore) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignore) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            // A failed sample has huge negative time, so any set containing it gives a
            // non-positive average speed.
            return new TransferSample(Long.MIN_VALUE, -1);
        }


        private ConnectionQuality qualityFromSamples(List<TransferSample> samples) {
            if (samples != null && !samples.isEmpty()) {
                // Any failed sample makes averageSpeed return -1, which discards the whole run and
                // clears the shared average, giving UNKNOWN. Otherwise each sample's own rate, not
                // the run's average, is fed into bandwidthStats.
                if (averageSpeed(samples) <= 0) {
                    ((SamplingParams) getParams()).getStats().reset();
                } else for (TransferSample s : samples) {
                    ((SamplingParams) getParams()).getStats().addSample(s.getKilobitsPerSecond());
                }
                return qualityForSpeed(((SamplingParams) getParams()).getStats().getAverage());
            } else {
                // This branch is reached only when no samples were taken, as with a sample count
                // of 0.
                return ConnectionQuality.UNKNOWN;
            }
        }

        /**
         * Below 10 kbps gives UNKNOWN, and that includes the -1 of a reset average. Otherwise the
         * first configured limit the rate does not exceed picks POOR, MODERATE or GOOD, and
         * anything above the good limit is EXCELLENT. With limits of 150, 550 and 2000, a rate of
         * 600 is GOOD.
         */
        private ConnectionQuality qualityForSpeed(int kbps) {
            return kbps < 10 ? ConnectionQuality.UNKNOWN :
                    kbps <= ((SamplingParams) getParams()).getConstants().getPoorBandwidth() ? ConnectionQuality.POOR :
                            kbps <= ((SamplingParams) getParams()).getConstants().getModerateBandwidth() ? ConnectionQuality.MODERATE :
                                    kbps <= ((SamplingParams) getParams()).getConstants().getGoodBandwidth() ? ConnectionQuality.GOOD : ConnectionQuality.EXCELLENT;
        }

        /**
         * Sums bytes and elapsed time across the samples and turns the totals into one rate. Any
         * sample with a negative time stops the loop early and returns -1.
         */
        private int averageSpeed(List<TransferSample> samples) {
            TransferSample sum = new TransferSample(-1, -1);
            for (TransferSample s : samples) {
                if (s.getElapsedNanos() < 0) {
                    return -1;
                }
                sum.bytes += s.getBytes();
                sum.elapsedNanos += s.getElapsedNanos();
            }
            return sum.getKilobitsPerSecond();
        }

        /**
         * Carries the target host, the shared stats and the thresholds into the command. The
         * sample count defaults to 5 and the delay to 1000 ms, and neither has a setter.
         */
        public static class SamplingParams {
            private final String host;
            private final RunningAverage stats;
            private final BandwidthConstants constants;
            private int sampleCountLimit = 5;
            private int delayMillis = 1000;

            public SamplingParams(String host, RunningAverage stats, BandwidthConstants constants) {
                this.host = host;
                this.stats = stats;
                this.constants = constants;
            }

            public String getHost() {
                return host;
            }

            public int getSampleCount() {
                return sampleCountLimit;
            }

            public int getDelayMillis() {
                return delayMillis;
            }

            public BandwidthConstants getConstants() {
                return constants;
            }

            public RunningAverage getStats() {
                return stats;
            }

            /**
             * Equality and hashCode use only host, sample count and delay; stats and constants are
             * ignored.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SamplingParams that = (SamplingParams) o;

                if (sampleCountLimit != that.sampleCountLimit) return false;
                if (delayMillis != that.delayMillis) return false;
                return !(host != null ? !host.equals(that.host) : that.host != null);

            }

            @Override
            public int hashCode() {
                int result = host != null ? host.hashCode() : 0;
                result = 31 * result + sampleCountLimit;
                result = 31 * result + delayMillis;
                return result;
            }
        }
    }

    private static class TransferSample {
        private long bytes;
        private long elapsedNanos;

        /**
         * The constructor takes elapsed time first and bytes second.
         */
        private TransferSample(long elapsedNanos, long bytes) {
            this.elapsedNanos = elapsedNanos;
            this.bytes = bytes;
        }

        public long getElapsedNanos() {
            return elapsedNanos;
        }

        public long getBytes() {
            return bytes;
        }

        /**
         * Converts bytes to kilobits (times 8, divided by 1024) and divides by elapsed seconds.
         * For example, 2800 bytes in 10 ms give 21.875 / 0.01 = 2187.5, truncated to 2187 kbps.
         */
        public int getKilobitsPerSecond() {
            return (int) (bytes * 8 / 1024.0 / (elapsedNanos / 1E9d));
        }

        @Override
        public String toString() {
            return "HttpStatResponse{" +
                    "time=" + elapsedNanos +
                    ", size=" + bytes +
                    '}';
        }
    }

    /**
     * Decides which connectivity broadcasts start a new test. On mobile that is a change of
     * subtype, and on Wi-Fi it is arriving from another type. Other types are ignored, and a null
     * info clears the tracking and reports UNKNOWN without testing.
     */
    private class NetworkChangeListener implements NetworkStateListener {
        @Override
        public void onNetworkStateChanged(NetworkInfo info) {
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    lastNetworkType = info.getType();
                    if (info.getSubtype() != lastNetworkSubtype) {
                        lastNetworkSubtype = info.getSubtype();
                        startSpeedTestCommand();
                    }
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (lastNetworkType != info.getType()) {
                        lastNetworkType = info.getType();
                        // Clearing the subtype makes the next mobile broadcast count as a change
                        // and start a test.
                        lastNetworkSubtype = -1;
                        startSpeedTestCommand();
                    }
                }
            } else {
                // Forgetting both values means the next mobile or Wi-Fi connection starts a test.
                lastNetworkType = -1;
                lastNetworkSubtype = -1;
                setConnectionQuality(ConnectionQuality.UNKNOWN);
            }
        }
    }
}
