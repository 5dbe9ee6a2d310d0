/*
 * Watches the directory HostNameWatcher.DIR_PATH for modification events and calls
 * HostNameWatcher.parseHostName whenever an entry named "hostname" changes. run() creates a
 * WatchService, registers the directory's canonical path for ENTRY_MODIFY only, then loops,
 * blocking on take() for each signalled key. Each key's events are scanned, and at most one parse
 * runs per key. A missing directory makes run() return before anything is registered, and the loop
 * has no exit other than an exception.
 */
package com.huawei.bsp.biz.audit.gapi.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostNameWatcherTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(HostNameWatcherTask.class);

    @Override
    public void run() {

        try {

            WatchService watchService = FileSystems.getDefault().newWatchService();

            File file = FileUtils.getFile(HostNameWatcher.DIR_PATH);

            if (null == file || !file.exists()) {
                LOG.warn("HostNameWatcher watch file dir is not exsist, so return");
                return;
            }
            LOG.warn("HostNameWatcher watch file dir is {}", HostNameWatcher.DIR_PATH);
            // The canonical path resolves links and relative parts, so the real directory is
            // registered.
            final Path path = Paths.get(file.getCanonicalPath());

            // 只观察文件修改事件
            path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

            while (true) {
                // take()将会一直阻塞
                final WatchKey wKey = watchService.take();

                // One key can carry several events. The flag makes a batch with repeated hostname
                // changes trigger only one parse.
                boolean isNeeddeal = false;

                for (WatchEvent<?> event : wKey.pollEvents()) {
                    // 获得事件的上下文
                    Path changed = (Path) event.context();
                    // The event context is the entry's name relative to the watched directory, so
                    // it is compared with the bare file name.
                    if (changed.toString().equals("hostname")) {
                        LOG.warn("HostNameWatcher need changed {}", changed.toString());
                        isNeeddeal = true;
                        break;
                    }

                }
                if (isNeeddeal) {
                    HostNameWatcher.parseHostName();

                    LOG.warn("HostNameWatcher notify parseHostName");
                }

                // 重设WatchKey
                boolean valid = wKey.reset();

                // 如果设置失败，说明观察目录已经不可用（可能被删除了）
                if (!valid) {
                    LOG.warn("HostNameWatcher watch is no longer registered.");
                }
            }

        } catch (IOException | InterruptedException e) {
            // Either exception ends run(), and hostname changes are no longer watched after that.
            LOG.warn("HostNameWatcher exception caught", e);
        }
    }
}
