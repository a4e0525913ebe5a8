/*
 * Runs an Android service that holds the in-memory audio cache map, keyed by source URL, for one
 * named cache file, and queues audio downloads for its entries to FileDownloader. Loading, saving
 * and off-cache updates are handed to the AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services, which find the map to work on by filename in a static registry that putCacheMap fills
 * before each helper starts. Those helpers and the downloader report back through local
 * broadcasts. Four inner receivers registered in onCreate handle them by updating item states, the
 * pending-URL set and the active-download counter, and then re-broadcasting results under the
 * AudioCache actions. The status listener stamps lastChangeTime and a confirmed save stamps
 * lastSavedTime, and saveIfChanged compares the two. The foreground notification starts with each
 * queued download and is removed once the counter falls back to zero, after any unsaved changes
 * are saved.
 */
package com.miritix.donwilliams;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 该服务实现音频缓存操作的组合界面。 它代表调用组件管理单个音频缓存，
 * 并管理缓存在播放组件和其他辅助服务组件
 * (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) 之间的组合使用.
  */

public class AudioCacheService extends Service implements CacheControl {

    // 按文件名登记的缓存映射，供其他服务组件取用
    private static Map<String, AudioCacheMap> cacheMaps;

    // 当前缓存文件名
    private String currentFilename = "";
    // 等待加载的文件名
    private String pendingFilename = "";
    // 内部缓存 监听
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
        // The cache map reports each file removal here with the key and the path. A success
        // becomes a DELETED broadcast carrying both values, and a failure becomes an ERROR
        // broadcast keyed by the URL.
        @Override
                public final void onDeleted(String from, String to, boolean ok) {
                    if (ok) {
                        broadcastDeleted(from, to);
                    }
                    else {
                        // The error text is built from a string resource with the failed path
                        // filled in, so listeners see which file on disk could not be removed
                        // rather than the URL.
                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                    }
        }
    };
    // 实际缓存数据
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    // 下载通知的构建器
    private NotificationCompat.Builder notificationBuilder;
    // 用于显示通知的系统服务
    private NotificationManager notificationManager;
    // 监听下载状态改变和显示通知的接收方
    private FileDownloaderReceiver downloaderReceiver;
    // 监听加载状态和错误的接收方
    private AudioCacheLoaderReceiver loaderReceiver;
    // 监听保存状态和错误的接收方
    private AudioCacheSaverReceiver saverReceiver;
    // 听取更新状态和错误的接收方
    private AudioCacheUpdaterReceiver updaterReceiver;
    // 外部的状态监听器
    private CacheControl.StatusListener statusListener;
    // 标记最后一次保存缓存的时间
    private long lastSavedTime;
    // 标记上次更改缓存的时间
    private long lastChangeTime;
    // AudioCacheSaver中当前保存的文件名
    private String savingFilename;
    // 当前正在加载被AudioCacheLoader的文件名
    private String loadingFilename;
    // 这是当前下载服务中的任何文件的计数器
    private int activeDownloads;
    // 正在等待下载完成的URL
    private Set<String> pendingUrls;
    // 本地广播管理器
    LocalBroadcastManager localBroadcastManager;

    // 文件是否已被标记为未找到
    private static boolean isNotFound(Context context, String filename) {
        // Flags are kept in the private preferences file "AudioCacheService" under "notfound_"
        // plus the cache filename, so "a.cache" reads key "notfound_a.cache". A null or empty
        // filename returns false without opening preferences, and a missing key also reads as
        // false.
        boolean notFound = false; // 默认false
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                String key = "notfound_" + filename;
                notFound = sharedPreferences.getBoolean(key, false);
            }
        }
        return notFound;
    }
    // 标记文件未找到
    private static void markNotFound(Context context, String filename) {
        // Writes the same "notfound_" key that isNotFound reads. In this class the flag is only
        // ever set to true, so once marked, mergeAndDeleteCache skips that filename for good.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a following isNotFound call in this process already sees
                    // true.
                    editor.apply();
                }
            }
        }
    }

    // 用缓存文件名获得缓存数据
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null in three cases: the filename is null or empty, the static registry has not
        // been created yet because putCacheMap creates it lazily, or nothing is registered under
        // that name. Callers such as switchCache treat null as "start a fresh map and load it".
        AudioCacheMap cacheMap = null;
        // 验证
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Each call raises activeDownloads by one. The receivers lower it when a download finishes, is
     * cancelled or fails, and they call stopForeground only when it reaches zero, so the
     * notification stays while any queued download is still open.
     */
    private void startForegroundNotification(Notification notification) {
        // Called for every download that is queued to the downloader. The same notification id
        // is later used by notify() for progress, so those updates replace this foreground
        // notification.
        activeDownloads ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Always passes the map held in the cacheMap field at call time. A filename that differs from
     * currentFilename therefore gets the current entries written under that other name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    // 返回绑定到此服务的Binder
    @Override
    public IBinder onBind(Intent intent) {
        // 以当前服务实例
        return new ServiceBinder<>(this);
    }

    // 第一次创建服务时调用

    @Override
    public void onCreate() {
        // Sets up the notification channel, makes sure a usable cache map exists with the status
        // listener attached, and registers one local receiver per helper service. Every later
        // broadcast handler depends on these registrations.
        super.onCreate();
        // 获取系统服务实例
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id passed to the builder in getNotificationBuilder, or the download
        // notifications have no channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(
                    R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, importance);
            // 低优先级通知，锁屏上不显示
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Creating a channel that already exists keeps its user-changed settings, so repeated
            // service creation does not reset them.
            notificationManager.createNotificationChannel(channel);
        }
        /* 创建缓存映射并设置状态监听器 */
        if (cacheMap == null || cacheMap == AudioCacheMap.INVALID_CACHE_MAP) {
            // The field initializer normally provides a map already. This replaces it only when it
            // is null or the INVALID_CACHE_MAP marker, with the same size and delete listener the
            // initializer uses.
            cacheMap = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // Attaching the listener is what makes every item state change stamp lastChangeTime and
        // send STATUS_CHANGE. Without it, hasUnsavedChanges would never report true for this map.
        cacheMap.statusListener = statusChangeListener;

        // 注册接收器 //FileDownloader
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, and onDestroy unregisters
            // it and sets the field back to null. This keeps registration and unregistration
            // paired one to one.
            IntentFilter audioDownloadFilter = new IntentFilter(
                    "com.miritix.donwilliams.FileDownloader.broadcast.DOWNLOADED");
            audioDownloadFilter.addAction(
                    "com.miritix.donwilliams.FileDownloader.broadcast.DOWNLOADING");
            audioDownloadFilter.addAction(
                    "com.miritix.donwilliams.FileDownloader.broadcast.PROGRESS");
            audioDownloadFilter.addAction(
                    "com.miritix.donwilliams.FileDownloader.broadcast.CANCELLED");
            audioDownloadFilter.addAction(
                    "com.miritix.donwilliams.FileDownloader.broadcast.ERROR");
            audioDownloadFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, audioDownloadFilter);
            }
        }
        // AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter audioCacheSaverFilter = new IntentFilter(
                    "com.miritix.donwilliams.AudioCacheSaver.broadcast.SAVED");
            audioCacheSaverFilter.addAction(
                    "com.miritix.donwilliams.AudioCacheSaver.broadcast.CANCELLED");
            audioCacheSaverFilter.addAction(
                    "com.miritix.donwilliams.AudioCacheSaver.broadcast.ERROR");
            audioCacheSaverFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, audioCacheSaverFilter);
                // Starting with an empty savingFilename means the first startSaver call for any
                // name is not mistaken for a save already in progress.
                savingFilename = "";
            }
        }
        // AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter audioCacheLoaderFilter = new IntentFilter(
                    "com.miritix.donwilliams.AudioCacheLoader.broadcast.LOADED");
            audioCacheLoaderFilter.addAction(
                    "com.miritix.donwilliams.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            audioCacheLoaderFilter.addAction(
                    "com.miritix.donwilliams.AudioCacheLoader.broadcast.CANCELLED");
            audioCacheLoaderFilter.addAction(
                    "com.miritix.donwilliams.AudioCacheLoader.broadcast.ERROR");
            audioCacheLoaderFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, audioCacheLoaderFilter);
                // The same reset for the loader: startLoader refuses only the name in
                // loadingFilename, so an empty value lets the first load through.
                loadingFilename = "";
            }
        }
        // AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter audioCacheUpdaterFilter = new IntentFilter(
                    "com.miritix.donwilliams.AudioCacheUpdater.broadcast.SAVED");
            audioCacheUpdaterFilter.addAction(
                    "com.miritix.donwilliams.AudioCacheUpdater.broadcast.CANCELLED");
            audioCacheUpdaterFilter.addAction(
                    "com.miritix.donwilliams.AudioCacheUpdater.broadcast.ERROR");
            audioCacheUpdaterFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            // The updater reports on downloads tagged for a cache other than the current one. Its
            // receiver only settles pending-URL and counter bookkeeping and re-broadcasts
            // DOWNLOADED.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver, audioCacheUpdaterFilter);
            }
        }
    }

    // 实例在本地广播注册必须被注销
    @Override
    public void onDestroy() {
        // 在服务注销自己的内部广播接收器
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save, so no helper broadcast can reach a
            // service whose map is being torn down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here means the save that saveIfChanged starts below is not
            // refused by startSaver's same-name check, even if an earlier save of that file never
            // reported back.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // 如有未保存的更改则保存
        saveIfChanged();
        // 释放内部资源
        // 与用户界面所有监听器断开连接
        if (cacheMap != null) {
            // The map may still be held in the static registry after this service is gone.
            // Dropping both listeners stops it from calling back into this destroyed instance
            // through broadcastDeleted or the status listener.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    // 接收系统通知,内存非常不足

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // 服务操作，当启动使用

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. Only SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE do
        // work; START merely keeps the service alive, and SET_ITEM is accepted without effect.
        String action = intent.getAction();
        if (action.equals("com.miritix.donwilliams.AudioCache.action.START")) {
            // 启动服务本身无需其他操作
        }
        else if (action.equals("com.miritix.donwilliams.AudioCache.action.SAVE_CACHE")) {
            // 保存当前的音频缓存,
            // or the specified one if provided
            String filename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename. For example, with
            // currentFilename "main.cache" and no extra, the save targets "main.cache"; with both
            // empty, startSaver later ignores the empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save runs only when lastChangeTime is later than
            // lastSavedTime. Without it, the save is forced, subject only to startSaver's own
            // guards.
            if (intent.getBooleanExtra("com.miritix.donwilliams.extra.ONLY_IF_CHANGED", false)) {
                // 检查缓存更改需要保存
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                // 强制保存缓存
                saveCache(filename);
            }
        }
        else if (action.equals("com.miritix.donwilliams.AudioCache.action.LOAD_CACHE")) {
            // A request to load the specified named cache map
            String filename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Loads the named cache without switching to it. Its LOADED result is acted on only if
            // that name is also currentFilename by the time the broadcast arrives.
            startLoader(filename);
        }
        else if (action.equals("com.miritix.donwilliams.AudioCache.action.SET_ITEM")) {
            // 此操作不做处理
        }
        // startDownload
        else if (action.equals("com.miritix.donwilliams.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.miritix.donwilliams.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miritix.donwilliams.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.miritix.donwilliams.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miritix.donwilliams.extra.AUTOPLAY_INTENT");
            // The extras are passed straight through. The AUTOPLAY_INTENT PendingIntent travels
            // with the download and is sent by a receiver once the file is in place.
            downloadWithOptions(uri, overwrite, autoPlay, autoPlayIntent);
        }
        // deleteCached
        else if (action.equals("com.miritix.donwilliams.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.miritix.donwilliams.extra.FROM_URI");
            // The returned flag is discarded here; results reach callers only through the DELETED
            // or ERROR broadcasts.
            deleteCached(uri);
        }
        // 服务被系统终止后不自动重启
        return START_NOT_STICKY;
    }

    /**
     * task从最近的经理嫌弃时调用
     * @param rootIntent The original root Intent that was used to launch
     *   the task that is being removed.
     */

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    // 当客户单解绑时执行

    @Override
    public boolean onUnbind(Intent intent) {
        // 总是返回true,再次绑定时会调用onRebind()
        return true;
    }

    // 广播文件已在缓存中
    private void broadcastAlreadyInCache(String from, String to) {
        // Sent instead of a download when overwrite is false and the recorded file still exists.
        // It carries the URL and the existing path so callers can use the file at once.
        Intent resultIntent = new Intent();
        resultIntent.setAction(
                "com.miritix.donwilliams.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", from);
        resultIntent.putExtra("com.miritix.donwilliams.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    // 添加到等待下载的URL集合
    private void addPending(String from) {
        // The set is created on first use, and the receivers set it back to null when it empties.
        // Every reader must therefore null-check it, as isPending does.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(from);
    }

    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so a fresh service reports no changes until a status change
        // occurs. For example, a change at 1000 followed by a confirmed save at 1500 gives false;
        // a further change at 1600 gives true.
        return lastChangeTime > lastSavedTime;
    }

    // 有未保存的更改时保存当前缓存
    private void saveIfChanged() {
        // Saves under currentFilename only. When no cache is current, startSaver ignores the empty
        // name, so nothing is written even if changes exist.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Makes the named cache current. A registered map is reused with this service's listeners
     * reattached. Otherwise a new empty map is registered under the name and a load is started,
     * and the LOADED handler later calls back here with restart set to true.
     */
    private void switchCache(String filename, boolean restart) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap != null) {
            // 重复使用现有的实例,重连监听器
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusChangeListener;
            // 需要时把当前缓存合并到找到的缓存中
            if (restart && this.cacheMap != cacheMap && this.cacheMap != null) {
                // With restart set, the entries of the map in use are merged into the registered
                // map before it replaces the current one. For example, if the loader has
                // registered a different map under the current name, the interim map's downloads
                // are folded into it instead of being lost.
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        else {
            // 创建新的缓存映射
            this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            // 开始监听
            this.cacheMap.statusListener = statusChangeListener;
            // put in cached Map
            putCacheMap(filename, this.cacheMap);
            // 开始加载
            startLoader(filename);
        }
        // Set on both paths. Downloads queued from now on carry the new name in
        // AUDIO_CACHE_FILENAME, so their broadcasts count as belonging to the current cache.
        currentFilename = filename;
    }

    /**
     * The builder is created once and reused for the foreground notification and every progress
     * update. Each caller overwrites only the fields it sets, such as content text or progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")//文本滚动条特征
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * AudioCacheSaver receives only the filename, so the map must be in the static registry under
     * that name before the service starts. A second request for the name in savingFilename is
     * dropped until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFilename)) {
                Intent audioCacheSaverIntent = new Intent(this, AudioCacheSaver.class);
                /*
                 * 将映射放入静态缓存映射表，保存服务按文件名取用。
                 */
                putCacheMap(filename, cacheMap);
                audioCacheSaverIntent.putExtra("com.miritix.donwilliams.extra.FILENAME", filename);
                savingFilename = filename;
                // startForegroundService is required to start a service from the background on API
                // 26 and later, and the started service must then call startForeground itself.
                ContextCompat.startForegroundService(this, audioCacheSaverIntent);
            }
        }
    }

    /**
     * Used by setCurrentCache just before switching away, so the outgoing map is registered and
     * written under its own name while currentFilename still points at it.
     */
    private void saveCurrentCache() {
        // 将当前缓存放入映射表并保存
        putCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }
    // 广播缓存项已删除
    final void broadcastDeleted(String from, String to) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.miritix.donwilliams.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", from);
        resultIntent.putExtra("com.miritix.donwilliams.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    // 广播通用错误
    final void broadcastError() {
        // Uses the same ERROR action as broadcastErrorMessage but with an empty FILE extra and no
        // ERROR_MESSAGE. Listeners can tell a generic failure apart from one tied to a specific
        // URL.
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.miritix.donwilliams.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.miritix.donwilliams.extra.FILE", "");
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    // 广播缓存已加载
    final void broadcastLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.miritix.donwilliams.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.miritix.donwilliams.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    // 广播操作已取消
    final void broadcastCancelled(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.miritix.donwilliams.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.miritix.donwilliams.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    // 广播错误
    final void broadcastErrorMessage(String from, String error) {
        // Carries both the failing URL in FILE and the readable message in ERROR_MESSAGE.
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.miritix.donwilliams.AudioCache.broadcast.ERROR");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.miritix.donwilliams.extra.ERROR_MESSAGE", error);
            resultIntent.putExtra("com.miritix.donwilliams.extra.FILE", from);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    // 启动AudioCacheLoader加载指定的缓存文件

    final void startLoader(String filename) {
        // 同一文件正在加载时不再重复启动
        if (filename != null && filename.length() > 0) {
            // Only the most recently requested load is tracked. Asking again for the name already
            // loading does nothing, while a different name replaces loadingFilename, so broadcasts
            // for the earlier name no longer match it.
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent =
                        new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.miritix.donwilliams.extra.FILENAME",
                        filename);
                // 记录正在加载的文件名
                // 当我们得到广播时
                // 我们将检查文件名,广播只
                // 将处理最后请求加载
                loadingFilename = filename;
                // A plain startService is used here, unlike the saver and updater, which are
                // started with startForegroundService.
                startService(loaderIntent);
                // 如果这是等待加载的文件，清除等待状态
                if (filename.equals(pendingFilename)) {
                    // A load that was waiting on a save is satisfied by this direct request, so
                    // the saver receiver must not start it a second time.
                    pendingFilename = "";
                }
            }
        }
    }


    /**
     * Returns true when the URL is already pending, when the file is already cached and present,
     * or when a download was queued. It returns false when there is no map, the URL is null or
     * empty, or NetworkState.canCache() refuses.
     */
    public final boolean downloadWithOptions(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        Intent downloadIntent;
        // A URL already in flight is not queued twice. Checking this first also keeps
        // activeDownloads from being raised again for the same URL.
        if (isPending(from)) {
            // 已在下载中
            result = true;
        }
        else {
            if (cacheMap != null && from != null && from.length() > 0) {
                boolean alreadyCached = false;
                // The map is consulted only when overwrite is false. A recorded path whose file
                // has since vanished falls through to a fresh download rather than reporting a
                // stale path.
                if (!overwrite && cacheMap.hasFile(from)) {
                    // 文件已存在时不再下载
                    String existingPath = cacheMap.getFilePath(from);
                    if (new File(existingPath).exists()) {
                        cacheMap.setStatus(from, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(from, existingPath);
                        alreadyCached = true;
                        result = true;
                    }
                }
                if (!alreadyCached) {
                    // 检查是否允许缓存
                    boolean okToCache = NetworkState.canCache();
                    // When caching is not allowed, no notification, state change or pending entry
                    // is made, and the method returns false.
                    if (okToCache) {
                        // The foreground notification and counter increment happen before the
                        // downloader is started. Every DOWNLOADED, CANCELLED or ERROR broadcast
                        // for this URL then has a matching increment to undo.
                        startForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        // 标记为排队
                        cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);
                        // 确保目录存在
                        File fp = new File(cacheMap.getDirectory());
                        // The cache directory is created on demand so that the downloader can
                        // write to the path chosen next.
                        fp.mkdirs();
                        // 请求下载到一个特定的文件名
                        String toPath = cacheMap.makeFilePath(from);
                        cacheMap.setPath(from, toPath);
                        // 提交服务开始下载
                        downloadIntent =
                                new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", from);
                        // The path is read back from the map after setPath, so the downloader
                        // writes exactly where the map will later look for the file.
                        toPath = cacheMap.getFilePath(from);
                        downloadIntent.putExtra("com.miritix.donwilliams.extra.TO_PATH",
                                toPath);
                        downloadIntent.putExtra("com.miritix.donwilliams.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.miritix.donwilliams.extra.AUTOPLAY", autoPlay);
                        // 标明管理此下载的缓存文件
                        downloadIntent.putExtra("com.miritix.donwilliams.extra.AUDIO_CACHE_FILENAME",
                                currentFilename);
                        // The request time travels with the download; the cancel request in
                        // cancelDownload sends its own timestamp under the same key.
                        long timeStamp = System.currentTimeMillis();
                        downloadIntent.putExtra("com.miritix.donwilliams.extra.TIMESTAMP",
                                timeStamp);
                        // Attached only when given. The DOWNLOADED handler checks for null before
                        // sending it.
                        if (autoPlayIntent != null) {
                            downloadIntent.putExtra("com.miritix.donwilliams.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                        }
                        // 是否覆盖已在前面检查过
                        downloadIntent.putExtra("com.miritix.donwilliams.extra.OVERWRITE", false);
                        ArrayList<String> unaccept = new ArrayList<>();
                        unaccept.add("text/html");
                        downloadIntent.putStringArrayListExtra(
                                "com.miritix.donwilliams.extra.UNACCEPTABLE_MIME_TYPES", unaccept);
                        // The URL is added to the pending set right after the start request, so a
                        // repeat call returns early, and completion broadcasts lower the counter
                        // for it.
                        startService(downloadIntent);
                        // 标记为等待下载
                        addPending(from);
                        // 调用方将收到DOWNLOADING/DOWNLOADED广播
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shorthand for a plain download: no overwrite and no autoplay.
     */
    public final boolean download(String from) {
        return downloadWithOptions(from, false, false, null);
    }
    // 取消该传输文件
    public final void cancelDownload(final String from) {
        // A null map or empty URL is ignored silently.
        if (cacheMap != null && from != null && from.length() > 0) {
            // 只在排队或下载中时发送取消请求
            CacheItem.CacheState curState = cacheMap.getStatus(from);
            // Only queued or downloading items are cancelled. The state changes to CANCELLED
            // later, when FileDownloader answers with its CANCELLED broadcast.
            if (curState == CacheItem.CacheState.QUEUED ||
                    curState == CacheItem.CacheState.DOWNLOADING) {
                // The intent is explicit, naming FileDownloader as its target, with the CANCEL
                // action. It carries the same URL and cache-filename extras used to start the
                // download, so the downloader can match it.
                Intent cancelIntent = new Intent(
                        "com.miritix.donwilliams.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", from);
                cancelIntent.putExtra("com.miritix.donwilliams.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.miritix.donwilliams.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    // 删除已缓存的文件
    public final boolean deleteCached(final String from) {
     // Returns true whenever caching is allowed and the map has a file for the key, even though
     // the deletion itself runs later. It returns false when there is no map, the key is empty,
     // caching is refused or no file is recorded.
     boolean result = false;
        if (cacheMap != null && from != null && from.length() > 0) {
            // Deletion is gated by the same NetworkState.canCache() check that gates downloads.
            boolean okToDelete = NetworkState.canCache();
            if (okToDelete)
            {
                if (cacheMap.hasFile(from)) {
                    // 使用异步任务删除文件
                    final String realPath = cacheMap.getFilePath(from);
                    if (realPath != null && realPath.length() > 0) {
                        File realFile = new File(realPath);
                        // When the recorded file is already gone, the entry is cleared and reset
                        // to READY at once, with no DELETED broadcast.
                        if (realFile.exists()) {
                            // The callback reads the cacheMap field when it runs, so it updates
                            // whichever map is current once the background delete finishes. On
                            // failure the entry keeps its file flag.
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean ok) {
                                            //是否删除,必须广播
                                            if (ok) {
                                                // 如果删除
                                                cacheMap.setFlag(from, false);
                                                cacheMap.setStatus(from, CacheItem.CacheState.READY);
                                                // 广播删除
                                                broadcastDeleted(from, realPath);
                                            }
                                            else {  // 广播错误
                                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, realPath));
                                            }
                                        }
                                    });
                            // The path is passed to the task as its argument, and the callback's
                            // result decides between a DELETED and an ERROR broadcast.
                            deleteTask.execute(realPath);
                        }
                        else {
                            // 文件已不存在，只更新状态
                            cacheMap.setFlag(from, false);
                            cacheMap.setStatus(from, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    // 加载指定的缓存文件，合并进当前缓存后删除该文件
    public final void mergeAndDeleteCache(String filename) {
        // Skips a name flagged as not found and the name of the current cache. The loader is asked
        // to load the other file with MERGE_AND_DELETE set, so its broadcasts are handled by the
        // merge branch of the loader receiver.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.miritix.donwilliams.extra.FILENAME", filename);
            loaderIntent.putExtra("com.miritix.donwilliams.extra.MERGE_AND_DELETE", true);
            // loadingFilename is not set here, so a merge load can run next to a normal load and
            // cannot be dropped as a duplicate by startLoader.
            startService(loaderIntent);
        }
    }

    // 该URL是否正在等待下载
    final boolean isPending(String from) {
        // Null-safe on both the set and the URL. A null URL or an absent set both read as not
        // pending.
        return pendingUrls != null && from != null && pendingUrls.contains(from);
    }

    /**
     * The same size is passed to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * A null map removes the entry for that name, and a null or empty name is ignored. Existing
     * entries are overwritten, so the last map put under a name is the one the helpers fetch.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0)
        {
            if (AudioCacheService.cacheMaps == null) {
                // Created lazily on first put. ConcurrentHashMap rejects null values, which is why
                // a null map is turned into a removal below.
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null)
            {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                } else { //missing.没找到
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

//CacheControl接口的方法

    @Override
    public final void setCurrentCache(String filename) {
        // 切换到指定的缓存，必要时先保存当前缓存
        if (filename.length() > 0) {
            // With no map in the field, no save is possible, and control goes straight to
            // switchCache without restart.
            if (cacheMap != null) {
                // Switching to the name already current does nothing, so no save is triggered and
                // no load is started.
                if (filename.equals(currentFilename)) {

                    // 如果是一样的就不换
                    return;
                }
                // When no cache was current, there is nothing under a name to save. Switching with
                // restart merges the entries gathered so far into the target if it is already
                // registered. For example, moving from "" to "a.cache" keeps earlier downloads.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // 没有当前缓存文件名时合并切换
                    switchCache(filename, true);
                    return;
                }
                // 将它转储到文件
                saveCurrentCache();
            }
            // 开始加载过程
            switchCache(filename,false);
        }
    }

    /**
     * These CacheControl setters are guarded delegations: with no map (for example after
     * onDestroy) each call is a no-op, and any status change on the map goes through
     * statusChangeListener.
     */
    @Override
    public final void setEntryFlag(String key, boolean newFlag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, newFlag);
        }
    }

    @Override
    public final void setEntryValue(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    // 一次设置值和状态
    @Override
    public final void updateEntry(String key, int value, CacheItem.CacheState flag) {
        if (cacheMap != null) {
            cacheMap.update(key, value, flag);
        }
    }

    @Override
    public final void setEntryStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * With no map, callers receive CacheItem.empty() rather than null, so they can read the result
     * without a null check.
     */
    @Override
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean isInCache(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(key);
        }
        return result;
    }

    @Override
    public final boolean hasFile(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasFile(key);
        }
        return result;
    }

    @Override
    public final String getFilePath(String key) {
        // The string getters fall back to "" when there is no map, so a caller gets an empty path
        // instead of null.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    @Override
    public final String getTempPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getTempPath(key);
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

//CacheControl接口的方法（下） -

    // 监听文件下载服务的广播
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles every FileDownloader broadcast. Events are applied when they are tagged with the
         * current cache filename or concern a URL that the current map contains. Completed
         * downloads tagged for any other cache are also forwarded to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();//action name
            // 只管控制音频缓存使用这个
            String filename = intent.getStringExtra("com.miritix.donwilliams.extra.AUDIO_CACHE_FILENAME");
            // The AUDIO_CACHE_FILENAME tag is the one downloadWithOptions and cancelDownload
            // attach. A missing tag never counts as current.
            boolean cacheIsCurrent = (filename != null &&
                    filename.equals(currentFilename));
            // 更新下载状态
            if ("com.miritix.donwilliams.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.miritix.donwilliams.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // This also accepts events for URLs that the current map contains even when
                    // another cache queued them, so a shared URL updates here as well.
                    if (cacheIsCurrent || cacheMap.contains(from)) {
                        String toPath = intent.getStringExtra("com.miritix.donwilliams.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // Re-adding is harmless because the set ignores duplicates. It also covers
                        // downloads tagged for this cache that were not queued through
                        // downloadWithOptions in this instance.
                        addPending(from);
                        // 广播下载状态更新
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.miritix.donwilliams.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", from);
                        resultIntent.putExtra("com.miritix.donwilliams.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }
            // 当前下载完成
            if ("com.miritix.donwilliams.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.miritix.donwilliams.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cacheIsCurrent || cacheMap.contains(from)) {
                        String toPath = intent.getStringExtra("com.miritix.donwilliams.extra.TO_PATH");
                        // 标记为已下载
                        cacheMap.setFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        // handle autoPlay
                        boolean autoPlay = intent.getBooleanExtra("com.miritix.donwilliams.extra.AUTOPLAY", false);
                        // The autoplay action fires before the counter and the pending set are
                        // updated. A cancelled PendingIntent is ignored so the rest of the
                        // bookkeeping still runs.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miritix.donwilliams.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // 只有当前缓存或等待中的下载才减少计数
                        boolean adjustActivityCount = true;
                        // The counter is lowered only for the current cache or a pending URL. For
                        // example, a URL queued by this service is pending, so it decrements; an
                        // untagged URL from elsewhere that merely appears in the map does not.
                        if (!cacheIsCurrent && !isPending(from)) {
                            adjustActivityCount = false;
                        }
                        // The URL leaves the pending set whether or not the counter changes, and
                        // an empty set goes back to null.
                        if (pendingUrls != null) { // 删除
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {//空设null
                                pendingUrls = null;
                            }
                        }
                        // 广播更新
                        broadcastDownloaded(from, toPath);
                        // The item's new state is broadcast as DOWNLOADED before the counter
                        // update, so a final stopForeground comes after the result is announced.
                        if (adjustActivityCount) {
                            activeDownloads --;
                            // The counter is held at zero rather than going negative. When it
                            // reaches zero, unsaved changes are saved and the foreground
                            // notification is removed, which lets the service leave the
                            // foreground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); //缓存保存
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for every download not tagged with the current cache, including
                    // ones already applied above because the current map contains the URL. The
                    // cache that owns the tag is then updated as well.
                    if (!cacheIsCurrent) {
                        // 非当前缓存，交给AudioCacheUpdater更新
                        String toPath = intent.getStringExtra("com.miritix.donwilliams.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (from != null && !from.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    // The explicit SET_DOWNLOADED request is sent only when the
                                    // cache name, URL and target path are all non-empty.
                                    Intent startUpdater = new Intent(
                                            "com.miritix.donwilliams.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copying every extra carries AUTOPLAY and AUTOPLAY_INTENT
                                        // along to the updater. The updater receiver below reads
                                        // the same keys from the updater's SAVED broadcast.
                                        startUpdater.putExtras(intent.getExtras());
                                    }
                                    startUpdater.putExtra("com.miritix.donwilliams.extra.AUDIO_CACHE_FILENAME",
                                            filename);
                                    startUpdater.putExtra("com.miritix.donwilliams.extra.KEY",
                                            from);
                                    startUpdater.putExtra("com.miritix.donwilliams.extra.PATH",
                                            toPath);
                                    ContextCompat.
                                            startForegroundService(AudioCacheService.this,
                                                    startUpdater);
                                }
                            }
                        }
                    }
                }
            }
            // Progress only updates the notification. No cache state changes here, and nothing is
            // broadcast.
            if ("com.miritix.donwilliams.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.miritix.donwilliams.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cacheIsCurrent || cacheMap.contains(from)) {
                        long bytesReceived = intent.getLongExtra("com.miritix.donwilliams.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.miritix.donwilliams.extra.TOTAL_BYTES", 0);
                        String shortName = "";
                        String toPath = intent.getStringExtra("com.miritix.donwilliams.extra.TO_PATH");
                        // The notification shows just the file name. For example,
                        // "/data/x/cache/song.mp3" becomes "song.mp3". A path with only
                        // backslashes is split on the last one, and a path with no separator is
                        // shown whole.
                        if (toPath != null) {
                            shortName = toPath;
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                lastSlash ++;
                                shortName = toPath.substring(lastSlash);
                            }
                        }
                        // Byte counts are cast to int for setProgress, so values above
                        // Integer.MAX_VALUE wrap. A total of 0, the default when TOTAL_BYTES is
                        // missing, gives a bar with no maximum.
                        Notification progressNotification =
                                getNotificationBuilder()
                                        .setContentText(shortName)
                                        .setProgress(
                                                (int)bytesTotal,
                                                (int)bytesReceived, false)
                           .build();
                        notificationManager.notify(R.id.
                                        audio_download_notification,
                                progressNotification);
                    }
                }
            }
            // A cancelled download settles the same bookkeeping as a completed one but broadcasts
            // nothing itself; listeners see the CANCELLED status through the status listener.
            if ("com.miritix.donwilliams.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.miritix.donwilliams.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cacheIsCurrent || cacheMap.contains(from)) {
                        // Setting CANCELLED goes through statusChangeListener, which also stamps
                        // lastChangeTime. The cancellation itself therefore counts as an unsaved
                        // change.
                        cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                        boolean adjustActivityCount = true;
                        if (!cacheIsCurrent && !isPending(from)) {
                            adjustActivityCount = false;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);//移出等待集合
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (adjustActivityCount) {
                            activeDownloads --;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // An ERROR from the downloader marks the item ERROR and is passed on under the
            // AudioCache ERROR action before the counter is settled.
            if ("com.miritix.donwilliams.FileDownloader.broadcast.ERROR".equals(action)) {
                // is it for this cache?
                String from = intent.getStringExtra("com.miritix.donwilliams.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cacheIsCurrent || cacheMap.contains(from)) {
                        // With a non-empty downloader message, the error is sent with that text
                        // and the URL; otherwise the generic broadcastError form with an empty
                        // FILE extra is used.
                        cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
                        // error message
                        String errorMessage = intent.getStringExtra("com.miritix.donwilliams.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.miritix.donwilliams.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.miritix.donwilliams.extra.ERROR_MESSAGE", errorMessage);
                            resultIntent.putExtra("com.miritix.donwilliams.extra.FILE", from);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        } else {
                            // generic error
                            broadcastError();
                        }
                        // The counter rules match DOWNLOADED and CANCELLED, so a failed download
                        // also releases its share of the foreground notification.
                        boolean adjustActivityCount = true;
                        if (!cacheIsCurrent && !isPending(from)) {
                            adjustActivityCount = false;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (adjustActivityCount) {
                            activeDownloads --;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // 监听AudioCacheUpdater的广播
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the results of off-cache updates started by FileDownloaderReceiver. Only a SAVED
         * result is re-broadcast. CANCELLED and ERROR just settle the pending-URL and counter
         * bookkeeping for URLs this service queued.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // KEY is the download URL and PATH the file location; both were set on the intent that
            // started the updater.
            if ("com.miritix.donwilliams.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.miritix.donwilliams.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miritix.donwilliams.extra.PATH");
                    // 先执行自动播放
                    boolean autoPlay = intent.getBooleanExtra("com.miritix.donwilliams.extra.AUTOPLAY", false);
                    // Autoplay runs here for downloads whose cache was not current. A cancelled
                    // PendingIntent is ignored.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.miritix.donwilliams.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a URL this service has pending releases a share of the counter, and
                    // then the foreground notification may stop. Otherwise DOWNLOADED is still
                    // broadcast, but the counter is left alone.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // This release is the same one FileDownloaderReceiver performs, held at
                        // zero, with a save before leaving the foreground.
                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Even a URL not pending here gets the DOWNLOADED broadcast, so listeners
                        // learn of files that another cache now holds.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.miritix.donwilliams.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // An updater cancellation sends no broadcast of its own. It only clears the URL
                // from the pending set and releases its share of the counter.
                String key = intent.getStringExtra("com.miritix.donwilliams.extra.KEY");
                if (key != null && key.length() > 0 &&
                        isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads --;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.miritix.donwilliams.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled like a cancellation: nothing is broadcast, and a
                // pending URL only settles the bookkeeping.
                String key = intent.getStringExtra("com.miritix.donwilliams.extra.KEY");
                if (key != null && key.length() > 0 &&
                        isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads --;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // 广播下载完成
    final void broadcastDownloaded(String from, String to) {
        // Used both for downloads into the current cache and for updater results. In each case the
        // URL goes in FROM_URI and the local file path in TO_PATH.
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.miritix.donwilliams.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", from);
        resultIntent.putExtra("com.miritix.donwilliams.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    // 内部缓存的状态更改时调用，
    // 软件服务需要更新它的广播
     private CacheControl.StatusListener statusChangeListener =
            new CacheControl.StatusListener() {

                // Every item state change lands here. It stamps lastChangeTime, which
                // hasUnsavedChanges compares with lastSavedTime, then broadcasts STATUS_CHANGE
                // with the enum constant name and the key. Finally it forwards the change to
                // statusListener when one is set.
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheState flag) {

                    // 将状态改变发送给UI
                    // and other observers
                    lastChangeTime = System.currentTimeMillis();
                    // 使用统一本地广播
                    Intent cacheStatusIntent = new Intent();
                    cacheStatusIntent.setAction(
                            "com.miritix.donwilliams.AudioCache.broadcast.STATUS_CHANGE");
                    cacheStatusIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    cacheStatusIntent.putExtra("com.miritix.donwilliams.extra.STATUS",
                             flag.name());
                    cacheStatusIntent.putExtra("com.miritix.donwilliams.extra.FILE",
                            key);
                    localBroadcastManager.sendBroadcast(cacheStatusIntent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, flag);
                    }
                }
            };


    // 监听加载
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. Normal loads are acted on only when they are for the
         * current cache or the tracked loadingFilename. Loads flagged MERGE_AND_DELETE follow a
         * separate path that folds another cache file into the current one and removes it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On LOADED, the merge flag decides between folding another file into the current
            // cache and adopting a load of the current file.
            if ("com.miritix.donwilliams.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
                boolean filenameOk = (filename != null && filename.length() > 0);

                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.donwilliams.extra.MERGE_AND_DELETE", false);
                // A merge result is applied only for a named file that is not current. The map for
                // that file must already be in the registry, or nothing happens and no broadcast
                // is sent.
                if (mergeAndDelete) {
                    boolean doBroadcast = false;
                    if (filenameOk &&
                            !filename.equals(currentFilename)) {
                        // 将当前缓存合并进加载的缓存，并删除其文件
                        AudioCacheMap oldCacheMap = getCacheMap(filename);
                        // The loaded map absorbs the current entries and then takes over as the
                        // current map, so both sets of entries end up under currentFilename.
                        if (oldCacheMap != null) {
                            oldCacheMap.deleteListener = deleteListener;
                            oldCacheMap.statusListener = statusChangeListener;
                            if (oldCacheMap != cacheMap && cacheMap != null){
                                oldCacheMap.merge(cacheMap);
                            }
                            // 合并后的映射作为当前缓存
                            cacheMap = oldCacheMap;
                            // The merged map is registered under the current name, so the next
                            // saver run for that name writes the combined entries.
                            putCacheMap(currentFilename, cacheMap);
                            // 删除任何存储,使用一个任务做这个
                            File storedFile = getFileStreamPath(filename);
                            final String actualPath = storedFile.getAbsolutePath();
                            if (storedFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean deleted) {
                                            }
                                        });
                                deleteTask.execute(actualPath);
                            }
                            // 标记文件已不存在，并移出映射表
                            markNotFound(AudioCacheService.this, filename);
                            // The file is flagged as not found and dropped from the registry, so
                            // mergeAndDeleteCache will not request it again and getCacheMap
                            // returns null for it.
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            doBroadcast = true;
                        }
                    }
                    // Stamping lastChangeTime marks the merged map as unsaved, even though the
                    // merge itself fired no status change.
                    if (doBroadcast) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    if (filenameOk) {
                        // A normal load is adopted only if its file is still current. switchCache
                        // with restart then merges any entries gathered in the interim map, and
                        // LOADED is broadcast. Loads of names switched away from are ignored.
                        if (filename.equals(currentFilename)) {
                            // the current cache is also the next cache
                            switchCache(filename,true);
                            // If the load that arrived was the one waiting on a save, the wait is
                            // cleared so the saver receiver does not start it again.
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // 向所有听众广播加载行动
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFilename is cleared only after the broadcast, so a repeat
                            // request during handling is still treated as a duplicate.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.miritix.donwilliams.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
                // Cancellations are reported only for the load being tracked. A cancelled load of
                // an older name changes nothing.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.miritix.donwilliams.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.donwilliams.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is recorded as not found, which stops
                // mergeAndDeleteCache from asking for it again. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.miritix.donwilliams.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.donwilliams.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are not reported. A normal load error is broadcast
                // only for the tracked file and then frees loadingFilename.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // AudioCacheSaver ( 监听保存缓存 )
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheSaver results, but only for the file in savingFilename. Each outcome
         * frees savingFilename and starts any load that was waiting on the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.donwilliams.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
                // A SAVED result for a name other than the tracked one is ignored, so
                // lastSavedTime only moves for the save this service is waiting on.
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // The time the confirmation arrives becomes the saved stamp. hasUnsavedChanges
                    // turns true again only after a later status change.
                    lastSavedTime = System.currentTimeMillis();
                    // 发送保存行动的广播
                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction(
                            "com.miritix.donwilliams.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.miritix.donwilliams.extra.FILENAME", savedFilename);
                    localBroadcastManager.sendBroadcast(cacheIntent);
                    // Clearing the name lets startSaver accept the next save of the same file.
                    savingFilename = "";
                    // 如有等待加载的文件，现在加载
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // The waiting load is started only after the save ends, so the loader
                        // reads what the saver has finished writing.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.miritix.donwilliams.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
                // A cancelled save leaves lastSavedTime unchanged, so the changes still count as
                // unsaved and a later saveIfChanged retries.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // See if we need to load any saves now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.miritix.donwilliams.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.donwilliams.extra.FILENAME");
                // A failed save is reported only in the generic form and likewise leaves the
                // changes marked unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // See if we need to load any saves now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
