/*
 * A log4j file appender that rolls the active file over once its written size reaches a limit,
 * naming each backup after the moment of the rollover. activateOptions builds the formatter and
 * the file-name filter, then calls rollOver. rollOver renames the current file to fileName plus
 * the formatted current time, reopens the original name and prunes old backups. subAppend checks
 * the CountingQuietWriter's byte count before each event, and accept selects backups by their date
 * suffix.
 */
package org.valtatec.commons.log4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

public class UpdateTimeRollingFileAppender extends FileAppender implements FilenameFilter, RollingFileAppender
{
    private static final String DATEFORMAT = "'.'yyyyMMdd-HHmmss";
    /**
     * Backups kept by deleteOldLogs; 0 keeps all of them.
     */
    protected int               maxBackupIndex;
    /**
     * Limit in bytes, 10 MiB by default.
     */
    protected long              maxFileSize    = 10485760;
    protected long              nextRollover   = 0;
    protected String            datePattern;
    /**
     * Built in activateOptions. rollOver and accept use it, so they must not run before
     * activation.
     */
    SimpleDateFormat            sdf;
    protected String            filterName;
    
    public UpdateTimeRollingFileAppender()
    {
        super();
        this.datePattern = DATEFORMAT;
    }
    
    public UpdateTimeRollingFileAppender(Layout layout, String filename, String datePattern) throws IOException
    {
        super(layout, filename, true);
        this.datePattern = datePattern;
        activateOptions();
    }
    
    public UpdateTimeRollingFileAppender(Layout layout, String filename) throws IOException
    {
        super(layout, filename, true);
        this.datePattern = DATEFORMAT;
        activateOptions();
    }
    
    public void activateOptions()
    {
        if (datePattern != null && fileName != null)
        {
            // filterName must be ready before rollOver, whose pruning filters on it;
            // "logs/app.log" gives "app.log".
            sdf = new SimpleDateFormat(datePattern);
            
            int separator = fileName.lastIndexOf('\\');
            int slash = fileName.lastIndexOf('/');
            if (separator < slash)
                separator = slash;
            filterName = (separator == -1 ? fileName : fileName.substring(separator + 1));
            try
            {
                // At activation an existing file is moved to a name stamped with the current time,
                // unless that name is already taken. Exceptions are dropped.
                rollOver();
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            LogLog.error("Either File or DatePattern options are not set for appender [" + name + "].");
        }
        
    }
    
    private String getFirstLoggingTime(File file)
    {
        if (file == null || !(file.exists() && file.isFile()))
        {
            return null;
        }
        
        String result = null;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            if (line != null && line.length() >= 25)
            {
                String time = line.substring(1, 20);
                SimpleDateFormat lsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                result = fileName + sdf.format(lsdf.parse(time));
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (reader != null)
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                }
        }
        return result;
    }
    
    public long getMaximumFileSize()
    {
        return maxFileSize;
    }
    
    public String getDatePattern()
    {
        return datePattern;
    }
    
    public synchronized void rollOver() throws IOException
    {
        if (datePattern == null)
        {
            errorHandler.error("Missing DatePattern option in rollOver().");
            return;
        }
        
        LogLog.debug("ROLLOVER !!!");
        // Two rollovers within one date-pattern period produce the same target. An existing target
        // is kept: an open file stays open, and a file found at activation is reopened as it is.
        String datedFilename = fileName + sdf.format(System.currentTimeMillis());
        if (qw != null && new File(datedFilename).exists())
        {
            return;
        }
        
        // Closing first means the rename acts on a file the appender no longer holds open.
        this.closeFile();
        
        File target = new File(datedFilename);
        
        File file = new File(fileName);
        boolean result = true;
        if (file.exists())
        {
            // A missing active file counts as success. An existing target blocks the rename, so
            // nothing is overwritten.
            result = !target.exists() && file.renameTo(target);
        }
        // On failure only an error is logged, and the old file is reopened for appending.
        if (result)
        {
            LogLog.debug(fileName + " -> " + datedFilename);
        }
        else
        {
            LogLog.error("Failed to rename [" + fileName + "] to [" + datedFilename + "].");
        }
        
        try
        {
            // Append mode, with the count seeded from the file length, keeps the size check right
            // even when the file was not renamed.
            setFile(fileName, true, bufferedIO, bufferSize);
        }
        catch (IOException e)
        {
            errorHandler.error("setFile(" + fileName + ", true) call failed.");
        }
        
        // Pruning scans the backup's directory.
        deleteOldLogs(target.getAbsoluteFile().getParentFile());
    }
    
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
            throws IOException
    {
        // Uses the appender's bufferedIO and bufferSize fields rather than the arguments. The cast
        // below relies on setQWForFiles installing a CountingQuietWriter.
        super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
        if (append)
        {
            File f = new File(fileName);
            ((CountingQuietWriter) qw).setCount(f.length());
        }
    }
    
    public void setMaxBackupIndex(int maxBackupIndex)
    {
        this.maxBackupIndex = maxBackupIndex;
    }
    
    public void setMaximumFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }
    
    public void setMaxFileSize(String value)
    {
        // Parses text such as "5MB" into 5242880 bytes, falling back to maxFileSize + 1.
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1L);
    }
    
    public void setDatePattern(String datePattern)
    {
        this.datePattern = datePattern;
    }
    
    protected void setQWForFiles(Writer writer)
    {
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }
    
    protected void subAppend(LoggingEvent event)
    {
        if (fileName != null && qw != null)
        {
            long size = ((CountingQuietWriter) qw).getCount();
            // Checked before the write, so the event that crosses the limit lands in the old file
            // and the next event rolls over. With nextRollover at 0, maxFileSize alone decides.
            if (size >= maxFileSize && size >= nextRollover)
            {
                try
                {
                    rollOver();
                }
                catch (IOException ioe)
                {
                    if (ioe instanceof InterruptedIOException)
                    {
                        // Keeps the interruption visible to the caller after the failure is
                        // logged.
                        Thread.currentThread().interrupt();
                    }
                    LogLog.error("rollOver() failed.", ioe);
                }
            }
        }
        super.subAppend(event);
    }
    
    protected void deleteOldLogs(File logDir)
    {
        File[] files = logDir.listFiles(this);
        // With maxBackupIndex 3 and 5 backups, the 2 that sort first are deleted; 0 keeps every
        // backup.
        if (maxBackupIndex > 0 && files.length > maxBackupIndex)
        {
            // Sort by name; the date suffix puts the oldest backups first.
            Arrays.sort(files);
            
            int delCnt = files.length - maxBackupIndex;
            for (int ii = 0; ii < delCnt; ii++)
            {
                files[ii].delete();
            }
        }
    }
    
    /**
     * ParsePosition parsing returns null on a mismatch instead of throwing, and it ignores text
     * after the date.
     */
    public boolean accept(File dir, String name)
    {
        // The active file is excluded because its name equals filterName. Any other file sharing
        // the prefix counts as a backup when a date in the pattern follows the prefix.
        if (name.startsWith(filterName) && name.length() > filterName.length()
                && sdf.parse(name.substring(filterName.length()), new ParsePosition(0)) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
