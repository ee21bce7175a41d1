/*
 * The phone's part of running the home screen widget under Robolectric (a phone's system cannot be
 * had here). Robolectric's JobScheduler drops the work of an enqueued job and its AppWidgetManager
 * keeps no views sent for a provider; the phone's system does both. Jobs keeps each work item and
 * runJobs runs it as the system and JobIntentService do (the service created, onHandleWork on a
 * thread of its own while the main looper runs, the service destroyed); Widgets hands the views
 * sent for a provider to each of its widgets, applied on the main looper as a launcher does.
 * newProcess() forgets App's context, as a process in which App has not started has none.
 */
package waon.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;

import waon.app.App;

public final class WidgetHost {

    private WidgetHost() {
    }

    /** The system's job queue: keeps the work of each enqueued job. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(new Object[] { job.getService(), item.getIntent() });
            }
            return super.enqueue(job, item);
        }
    }

    /** The launcher's side: the views sent for a provider go to each widget of it. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        static final Map<ComponentName, RemoteViews> sent = new HashMap<>();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            RemoteViews copy = new RemoteViews(views);
            new Handler(Looper.getMainLooper()).post(() -> {
                sent.put(provider, copy);
                updateAppWidget(getAppWidgetIds(provider), copy);
            });
        }
    }

    /** The views last sent for provider (after the main looper ran), or null. */
    public static RemoteViews views(ComponentName provider) {
        Host.waitFor(() -> false, 100);
        return Widgets.sent.get(provider);
    }

    /** Starts App on the card image as a person does once, closes it, and ends its process. */
    public static void firstStart(String cardPath) throws Exception {
        ActivityController<App> app = Host.launch(cardPath);
        Host.close();
        app.pause().stop().destroy();
        newProcess();
    }

    /** A process in which App has not started: App holds no context. */
    public static void newProcess() throws ReflectiveOperationException {
        Field f = App.class.getDeclaredField("appContext");
        f.setAccessible(true);
        f.set(null, null);
        Widgets.sent.clear();
        synchronized (Jobs.work) {
            Jobs.work.clear();
        }
    }

    /** Runs the work enqueued so far, one item after another; false if none was enqueued. */
    public static boolean runJobs() throws Exception {
        Host.waitFor(() -> false, 50);
        boolean ran = false;
        for (;;) {
            Object[] w;
            synchronized (Jobs.work) {
                if (Jobs.work.isEmpty()) {
                    return ran;
                }
                w = Jobs.work.remove(0);
            }
            ran = true;
            Class<? extends Service> cls = Class.forName(((ComponentName) w[0]).getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls).create().get();
            Method onHandleWork = cls.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            Throwable[] failure = new Throwable[1];
            Thread t = new Thread(() -> {
                try {
                    onHandleWork.invoke(service, w[1]);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }, "job");
            t.start();
            Host.waitFor(() -> !t.isAlive(), 30000);
            service.onDestroy();
            if (failure[0] != null) {
                throw new AssertionError("job failed", failure[0]);
            }
            Host.waitFor(() -> false, 50);
        }
    }
}
