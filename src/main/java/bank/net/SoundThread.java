/*
 * Runs queued HeadImageDownloader jobs one after another, each on a thread of its own, and checks
 * the job's finished flag once a second before it starts the next one. When the queue is empty,
 * the thread waits on its own monitor until runTasks or setRunning calls notify. setRunning(false)
 * ends the loop once the current job is done.
 */
package bank.net;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 下载头像工作线程
 */
public final class SoundThread extends Thread {

    protected volatile boolean running = true;

    /**
     * Producers add here and then call runTasks(). Otherwise wait() in run() does not return.
     */
    Queue<HeadImageDownloader> tasks = new ConcurrentLinkedQueue<HeadImageDownloader>();

    final synchronized void runTasks() {
        notify();
    }

    public final void setRunning(boolean running) {
        this.running = running;
        synchronized (this) {
            notify();
        }
    }

    @Override
    public final void run() {
        while (running) {
            while (tasks.size() > 0) {
                HeadImageDownloader downloader = tasks.poll();
                Thread workThread = new Thread(downloader);
                workThread.start();
                // 完成后运行下一个
                while (!downloader.finished) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                synchronized (this) {
                    // The flag and the queue are checked again under the same lock that runTasks
                    // and setRunning use to notify. So a job queued just before this point does
                    // not sit until some later notify.
                    if (running && tasks.isEmpty()) {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
