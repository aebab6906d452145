// Stand-in for Minecraft's BlockableEventLoop: the game thread's task queue; the stand-in game has one thread, so a task runs at once.
package net.minecraft.util.thread;

import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
