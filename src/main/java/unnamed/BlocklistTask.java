package unnamed;

/**
 * Blocklist jobs. Kind 1 rebuilds the lookup tables from the stored rules and list files (queued
 * by BlocklistManager.scheduleReload on its single worker). Kind 0 is the manager's reloadTask,
 * posted on the main thread when a pause ends: it tells the UI the pause is over and queues a
 * rebuild.
 */
public final class BlocklistTask implements Runnable {
    public final BlocklistManager manager;
    public final int kind;

    public BlocklistTask(BlocklistManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                try {
                    BlocklistManager.rebuildRules(manager);
                } catch (Exception e) {
                    android.util.Log.w("BlocklistTask", "Rebuilding the block lists failed", e);
                }
                return;
            default:
                manager.sendPauseBroadcast();
                manager.scheduleReload();
                return;
        }
    }
}
