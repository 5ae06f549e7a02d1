/*
 * Buffers log records on disk and uploads them in batches. addLog samples each event by the
 * configured rate, builds a record with device and network fields, and appends it to a numbered
 * LogStore under cacheDir; flush and the send path move records into queue 1 and upload it through
 * the supplied Uploader. All queue work runs on one static single-thread executor shared by every
 * instance. Flushes are debounced through a 30-second delay on the main looper, and the sending
 * and flushScheduled flags keep at most one upload and one pending flush per instance.
 */
package cn.cydevex.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.cydevex.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queue numbers: 0 collects records, 1 holds records waiting for upload, 2 is merged into 0 or 1
 * depending on the strategy.
 */
public class LogCache {

	private final Context appContext;

    private int logType;
	private LogConfig config;
    /**
     * Created lazily by getQueue and read or changed only from tasks on the executor, so it needs
     * no locking.
     */
    private HashMap<Integer, LogStore> queues;
	private File cacheDir;
	private Uploader uploader;
	private volatile Map<String, Object> extraParams;

	/**
	 * Static, so every LogCache and NetLogger instance shares this one worker thread and their
	 * disk work runs one task at a time.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private Handler mainHandler;

	private static String appVersion = null;
	private static String osVersion = null;

	private static final Random random = new Random();
	/**
	 * Holds milliseconds shifted left by 10 bits, with a per-millisecond counter in the low 10
	 * bits.
	 */
	private static long lastTimestamp = 0;

	/**
	 * True while a batch is being uploaded. It stops trySend and scheduleFlush from starting a
	 * second upload.
	 */
	private volatile boolean sending = false;

	/**
	 * Implementations send one batch and report through the callback. onSuccess work is posted
	 * back to the executor before the store is trimmed.
	 */
	public interface Uploader {
		void send(int logType, List<LogItem> values, final LogReporter.SendCallback callback);
	}

    public LogCache(Context context, int logType, LogConfig config,
                    File cacheDir, Uploader uploader) {
        appContext = context.getApplicationContext();

        this.logType = logType;

        this.config = config;

		this.cacheDir = cacheDir;
		if (!this.cacheDir.exists())
			this.cacheDir.mkdir();

		this.uploader = uploader;

		// Used only to hold the delay before a flush. The delayed task goes straight back to the
		// executor, so queue access stays on its thread.
		mainHandler = new Handler(Looper.getMainLooper());

		initDeviceInfo(context);
	}

    /**
     * Strategy 0 folds queue 2 into the collecting queue 0. Strategy 1 folds both 0 and 2 into the
     * upload queue 1, so earlier records go out ahead of new ones. Other values leave the queues
     * as they are.
     */
    private void mergeQueues(int strategy) {
        switch (strategy) {
            case 0:
                // move all records in onErrorQueue to saveQueue
                getQueue(0).merge(getQueue(2));
                break;
            case 1:
                // move all records in onErrorQueue & saveQueue to sendQueue
                LogStore sendQueue = getQueue(1);
                LogStore saveQueue = getQueue(0);
                LogStore onErrorQueue = getQueue(2);

                sendQueue.merge(saveQueue);
                sendQueue.merge(onErrorQueue);
                break;

            default:
                break;
        }
    }

    /**
     * Static and filled only once per process. Later instances reuse the app version and SDK level
     * read by the first one.
     */
    private static void initDeviceInfo(Context context) {
		if (appVersion != null)
			return;

		appVersion = AppUtils.getVersionName(context);
		osVersion = String.valueOf(Build.VERSION.SDK_INT);
	}

	// queue 0 collects records, queue 1 holds the records to upload
	private LogStore getQueue(int type) {
        if (queues == null)
            queues = new HashMap<Integer, LogStore>();

		LogStore q = queues.get(type);
		if (q == null) {
			// Each queue keeps its files in a subdirectory named after its number, such as
			// cacheDir/1. Its maximum size is set only when the store is created, so a later
			// setConfig does not resize existing stores.
			File dir = new File(cacheDir, String.valueOf(type));
            LogConfig config = this.config;

			q = new LogStore(dir);
			q.setMaxSize(config.getSaveSize());

			queues.put(type, q);
		}

		return q;
	}

	/**
	 * Example: at time 1000 ms the result is 1024000. A second call in the same millisecond
	 * returns 1024001. After 1024 calls in one millisecond the value carries into the next one,
	 * and it keeps counting up, so ids stay unique and increasing.
	 */
	private static final synchronized long nextUniqueId() {
		long time = System.currentTimeMillis();
		if (time > lastTimestamp >>> 10) {
			lastTimestamp = time << 10;
		} else {
			++lastTimestamp;
		}

		return lastTimestamp;
	}

	/**
	 * uid, did and localip come from the map passed in, which addLog reads when the task runs, so
	 * a later setExtraParams affects records not yet built. Network type is sampled at that same
	 * moment.
	 */
	private static final LogItem buildRecord(Context context, int logType, int subType,
                                             String content, Map<String, Object> extraParams) {
		LogItem record = new LogItem();

		record.setId(String.valueOf(nextUniqueId()));
		record.setClientTime(System.currentTimeMillis());
		record.put("uid", extraParams.get("uid"));
		record.put("did", extraParams.get("did"));
		record.put("localip", extraParams.get("localip"));
		record.put("appver", appVersion);
		record.put("buildver", appVersion);
		record.put("pf", Integer.valueOf(0));
		record.put("osver", osVersion);
		record.put("model", android.os.Build.MODEL);
		record.put("logtype", logType);
		record.put("subtype", subType);
		record.put("nettype", networkType(context));
		record.put("content", content);

		return record;
	}

	private static String networkType(Context context) {
		// Stays "unreachable" when there is no active connected network. Non-wifi, non-mobile
		// connections give "unknown".
		String type = "unreachable";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			switch (network.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					type = "wifi";
					break;
				case ConnectivityManager.TYPE_MOBILE:
					type = mobileNetworkType(context);
					break;
				default:
					type = "unknown";
					break;
			}
		}

		return type;
	}

	private static String mobileNetworkType(Context context) {
		String type = "unknown";
		
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Maps the radio technology to a short lowercase label. Any code not listed here,
		// including newer ones, gives "unknown".
		switch (telManager.getNetworkType()) {
			// open cdma
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				type = "cdma1x";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				type = "cdma";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				type = "cdmaevdorev0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				type = "cdmaevdoreva";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				type = "cdmaevdorevb";
				break;
			
			// open gsm
			case TelephonyManager.NETWORK_TYPE_EDGE:
				type = "edge";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				type = "hsdpa";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				type = "hspa";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				type = "hsupa";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				type = "gprs";
				break;		
			case TelephonyManager.NETWORK_TYPE_UMTS:
				type = "umts";
				break;

			// open others
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				type = "ehrpd";
				break;	
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				type = "hspap";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				type = "iden";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				type = "lte";
				break;
			default:
				type = "unknown";
				break;
		}
		return type;
	}

	/**
	 * getNetControl is a bitmask, with bit 2 allowing wifi and bit 1 allowing mobile. Example: a
	 * value of 2 on a mobile connection gives 2 & 1 = 0, so no upload. Other connection types keep
	 * flag 0 and are never allowed.
	 */
	private static boolean canUpload(Context context, LogConfig config) {
		boolean ret = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			int flag = 0;
			switch (network.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					flag = 2;
					break;
				case ConnectivityManager.TYPE_MOBILE:
					flag = 1;
					break;
				default:
					break;
			}
			ret = (config.getNetControl() & flag) > 0;
		}
		
		return ret;
	}

	private volatile boolean flushScheduled = false;
	/**
	 * Runs on the executor. It clears the pending flag before sending, so a flush started from the
	 * success callback can schedule the next batch.
	 */
	private Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			flushScheduled = false;

			trySend();
		}
	};

	/**
	 * Debounces uploads: while a send is running or a flush is already pending this does nothing,
	 * and otherwise one trySend runs about 30 seconds later.
	 */
	private void scheduleFlush() {
		if (sending)
			return;

		if (flushScheduled)
			return;

		flushScheduled = true;

		Runnable command = new Runnable() {
			@Override
			public void run() {
				executor.execute(flushTask);
			}
		};

		mainHandler.postDelayed(command, 30*1000);
	}

	/**
	 * Reads queue 1 straight from the map. Every caller reaches this after getQueue(1) has created
	 * it, through flush or through mergeQueues with strategy 1.
	 */
	private void trySend() {
		if (sending)
			return;

        // If the network is not allowed, records stay in queue 1. Nothing is rescheduled here, so
        // the next flush or addLog has to start another attempt.
        if (!canUpload(appContext, config)) {
            sending = false;

            return;
        }

        sending = true;

        final LogStore store = queues.get(1);
        // Reads a batch of at most 1024 records. Records are dropped only after the server
        // confirms them.
        final List<LogItem> items = store.readLogs(1024);
        if (items != null && items.size() == 0) {
            sending = false;

            return;
        }

        uploader.send(logType, items, new LogReporter.SendCallback() {
            @Override
            public void onSuccess(List<LogConfig> configList, Map<String, Object> contents) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sending = false;

                        // Removes exactly the records that were sent, then schedules another flush
                        // to drain the rest of the queue.
                        store.dropFirst(items.size());

                        scheduleFlush();
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Clears the flag but keeps the batch and schedules nothing, so the same records
                // are sent again on the next flush.
                sending = false;
            }
        });
	}

	/**
	 * Queued on the executor, so it runs after any addLog tasks already waiting.
	 */
	public void flush() {
		Runnable command = new Runnable() {
			@Override
			public void run() {
				mergeQueues(config.getStrategy());

				LogStore saveQueue = getQueue(0);

				long first = saveQueue.getFirstTimestamp();
				long saveSize = saveQueue.getFileSize();
				LogStore sendQueue = getQueue(1);
				long sendSize = sendQueue.getFileSize();
				if (saveSize == 0 && sendSize == 0) {
					// no need to send logs
				} else {
					long now = System.currentTimeMillis();
					// Queue 0 is promoted when its oldest record is older than reportDelay seconds
					// or its size passes reportSize. Example: with a delay of 60, a first record
					// 61000 ms old triggers a send. Otherwise a non-empty queue 1 is still
					// retried.
					if ((first != 0 && now - first > config.getReportDelay() * 1000L)
							|| saveSize > config.getReportSize()) {
						sendQueue.merge(saveQueue);

						scheduleFlush();
					} else if (sendSize > 0) {
						scheduleFlush();
					}
				}
			}
        };

		executor.execute(command);
	}

	public void addLog(final int subType, final String content) {
		// getRate works as a percentage. Example: with a rate of 30, nextInt(100) gives 0 to 99,
		// so about 30 of every 100 calls are kept. Rejected events are dropped before any work is
		// queued.
		if (LogCache.random.nextInt(100) < config.getRate()) {
			Runnable command = new Runnable() {
				@Override
				public void run() {
					LogItem record = buildRecord(appContext, logType, subType, content, extraParams);

                    int strategy = config.getStrategy();

                    mergeQueues(strategy);

                    // The strategy number also picks the target queue: 0 collects records for
                    // flush, 1 queues them for upload right away.
                    LogStore queue = getQueue(strategy);
                    queue.append(record);

                    if (strategy == 1) {
                        scheduleFlush();
                    }
				}
			};
			executor.execute(command);
		}
	}

	/**
	 * Read by tasks that run later on the executor, so a change applies to work that has not yet
	 * run.
	 */
	public void setConfig(LogConfig config) {
		this.config = config;
	}

	public void setExtraParams(Map<String, Object> extraParams) {
		this.extraParams = extraParams;
	}
}
