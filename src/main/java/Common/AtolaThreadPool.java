package Common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that runs short background tasks, one after another in the order given, on a
 * daemon thread.
 */
public final class AtolaThreadPool
{
    private static final AtolaThreadPool __Instance = new AtolaThreadPool();

    private final ExecutorService __Executor = Executors.newSingleThreadExecutor(runnable ->
    {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    private AtolaThreadPool()
    {
    }

    public static AtolaThreadPool Instance()
    {
        return __Instance;
    }

    public void Run(Runnable task)
    {
        __Executor.execute(task);
    }
}
