/*
 * Base for service components: it stores the execution context given at construction and hands it
 * back to subclasses and other callers.
 */
package com.cylatra.service;

public abstract class TornadoComponent
{
    private ComponentExecutionContext executionContext;

    protected TornadoComponent(ComponentExecutionContext executionContext)
    {
        this.executionContext = executionContext;
    }

    public ComponentExecutionContext getExecutionContext()
    {
        return executionContext;
    }
}
