/*
 * Base for runnable tasks that carry an optional URL for subclasses to use in run(). The
 * no-argument constructor leaves url null.
 */
package com.daltavex.sns.util.base;

/**
 * <P>
 * Description: 下载任务
 * </P>
 *
 */
public abstract class ThreadPoolTask implements Runnable
{

    protected String url;

    public ThreadPoolTask(String url)
    {
        super();
        this.url = url;
    }

    public ThreadPoolTask()
    {
        super();
    }

    public String getURL()
    {
        return this.url;
    }

    @Override
    public abstract void run();
}
