package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * The answer slot of one download prompt: choice 1 once, 2 block, 3 always. The waiting request
 * is released by counting the latch down after the choice is set.
 */
public final class DownloadDecision {
    public final CountDownLatch latch = new CountDownLatch(1);
    public volatile int choice = 2;
}
