package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;

public final class FrameTask implements Choreographer.FrameCallback {

    public final int mode;
    public final Object payload;

    /**
     * Posts a delayed task for the given context once a frame is drawn.
     *
     * @param context context, used by the delayed task
     */
    public FrameTask(ProfileInstallerInitializer initializer, Context context) {
      // Mode 1 posts a delayed task for the context on the frame.
      this.mode = 1;
      this.payload = context;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
      switch (this.mode) {
        // Mode 0 runs the given runnable on the frame.
        case 0:
          ((Runnable) this.payload).run();
          return;
        default:
          Handler futureSender;
          Context context = (Context) this.payload;
          if (Build.VERSION.SDK_INT >= 28) {
            // An asynchronous handler on API 28 and up is not held back by synchronization
            // barriers.
            futureSender = Handler.createAsync(Looper.getMainLooper());
          } else {
            futureSender = new Handler(Looper.getMainLooper());
          }
          // A random delay of 0 to 999 ms.
          long delay = new Random().nextInt(Math.max(1000, 1));
          // Run the delayed task five to six seconds from now.
          futureSender.postDelayed(new DelayedTask(context, 2), delay + 5000);
          return;
      }
    }

  public FrameTask(Runnable r) {
    this.mode = 0;
    this.payload = r;
  }
}
