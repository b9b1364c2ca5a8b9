package org.valtatec.commons.log4j;

import java.io.IOException;

/**
 * Both appenders implement this, so either can be rolled over through this type.
 */
public interface RollingFileAppender
{
    /**
     * Rolls over the log file and prepares for the next output operation.
     * 
     * @throws IOException
     *             If we encounter a problem.
     */
    void rollOver() throws IOException;
}
