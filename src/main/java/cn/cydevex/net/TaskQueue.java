/*
 * Limits how many HttpTasks execute at once. submit starts a task right away while fewer than
 * maxActive are running; otherwise it parks the task in the urgent or the pending list. Each
 * finished task must be passed to release, which frees its slot and starts the next waiting task,
 * taking urgent tasks first and each list in FIFO order.
 */
package cn.cydevex.net;

import java.util.HashSet;
import java.util.LinkedList;

public class TaskQueue {
    private final LinkedList<HttpTask> pending=new LinkedList<HttpTask>();
    private final LinkedList<HttpTask> urgent=new LinkedList<HttpTask>();
    private final int maxActive;
    private final HashSet<HttpTask> running;

    public TaskQueue(int maxActiveTaskCount)
    {
        maxActive=maxActiveTaskCount;
        running=new HashSet<HttpTask>(maxActive);
    }

    public void submit(HttpTask task,boolean urgent)
    {
        task.setQueue(this);
        if(running.size()<maxActive)
        {
            this.running.add(task);
            task.execute();
        }
        else
        {
            if(urgent)
            {
                this.urgent.add(task);
            }
            else
            {
                pending.add(task);
            }
        }
    }

    public boolean cancel(HttpTask task)
    {
        // Only waiting tasks can be cancelled; a running task is in neither list, so this returns
        // false for it.
        return this.pending.remove(task)||this.urgent.remove(task);
    }

    public void release(HttpTask task)
    {
        boolean contain=this.running.remove(task);
        // Releasing a task that is not running does nothing, so a second release of the same task
        // cannot start an extra task.
        if(contain)
        {
            HttpTask nextTask=null;
            if(!this.urgent.isEmpty())
            {
                nextTask=this.urgent.removeFirst();
            }
            else if(!this.pending.isEmpty())
            {
                nextTask=this.pending.removeFirst();
            }

            if(nextTask!=null)
            {
                this.running.add(nextTask);
                nextTask.execute();
            }
        }
    }
}
