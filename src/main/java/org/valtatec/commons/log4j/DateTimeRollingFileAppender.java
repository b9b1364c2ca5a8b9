/*
 * A log4j file appender that rolls the active file over once its written size reaches a limit,
 * naming each backup after the time that file began. activateOptions takes that start time from
 * the first logged line or from the file's last-modified time, then calls rollOver. rollOver
 * renames the file, reopens a fresh one under the original name and prunes old backups. subAppend
 * checks the byte count kept by the CountingQuietWriter before each event, and accept picks out
 * backups by their date suffix for pruning.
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
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

public class DateTimeRollingFileAppender extends FileAppender implements FilenameFilter, RollingFileAppender
{
    private static final String DATEFORMAT = "'.'yyyyMMdd-HHmmss";
    /**
     * Number of backups kept by deleteOldLogs; zero, the default, keeps all of them.
     */
    protected int               maxBackupIndex;
    /**
     * Size limit in bytes; the default is 10 MiB.
     */
    protected long              maxFileSize    = 10485760;
    /**
     * Also compared in subAppend; at 0, maxFileSize alone decides.
     */
    protected long              nextRollover   = 0;
    protected String            datePattern;
    /**
     * Name the active file receives at the next rollover: fileName plus the file's start time in
     * datePattern.
     */
    protected String            scheduledFilename;
    /**
     * Built in activateOptions. It must be set before rollOver or accept run, because both use it.
     */
    SimpleDateFormat            sdf;
    protected String            filterName;
    
    public DateTimeRollingFileAppender()
    {
        super();
        this.datePattern = DATEFORMAT;
    }
    
    public DateTimeRollingFileAppender(Layout layout, String filename, String datePattern) throws IOException
    {
        super(layout, filename, true);
        this.datePattern = datePattern;
        activateOptions();
    }
    
    public DateTimeRollingFileAppender(Layout layout, String filename) throws IOException
    {
        super(layout, filename, true);
        this.datePattern = DATEFORMAT;
        activateOptions();
    }
    
    public void activateOptions()
    {
        if (datePattern != null && fileName != null)
        {
            // sdf is created first because getFirstLoggingTime formats the start time with it.
            sdf = new SimpleDateFormat(datePattern);
            File file = new File(fileName);
            scheduledFilename = getFirstLoggingTime(file);
            if (scheduledFilename == null)
            {
                // Falls back to the last-modified time, which File reports as 0 when the file is
                // missing.
                scheduledFilename = fileName + sdf.format(new Date(file.lastModified()));
            }
            
            // filterName is the bare name after the last '/' or '\\', so "logs/app.log" gives
            // "app.log". It must be set before rollOver, whose pruning filters on it.
            int separator = fileName.lastIndexOf('\\');
            int slash = fileName.lastIndexOf('/');
            if (separator < slash)
                separator = slash;
            filterName = (separator == -1 ? fileName : fileName.substring(separator + 1));
            try
            {
                // Rolling over at activation moves an existing file to its dated name, unless it
                // started in the current formatted period. Exceptions here are dropped.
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
            // The timestamp comes from characters 1 to 19 of the first line, read as yyyy-MM-dd
            // HH:mm:ss. A first line under 25 characters, or one that fails to parse, gives null.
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
        // Names the file opened by this rollover; it is stored into scheduledFilename below and
        // becomes that file's backup name later.
        String datedFilename = fileName + sdf.format(System.currentTimeMillis());
        // It is too early to roll over because we are still within the
        // bounds of the current interval. Rollover will occur once the
        // next interval is reached.
        if (scheduledFilename.equals(datedFilename))
        {
            return;
        }
        
        // The file is closed before renaming. An existing file with the backup's name is deleted
        // so the rename can take that name.
        this.closeFile();
        File target = new File(scheduledFilename);
        if (target.exists())
        {
            target.delete();
        }
        
        File file = new File(fileName);
        boolean result = true;
        if (file.exists())
        {
            result = file.renameTo(target);
        }
        // A failed rename is only logged; the file is then reopened for appending under its old
        // name.
        if (result)
        {
            LogLog.debug(fileName + " -> " + scheduledFilename);
        }
        else
        {
            LogLog.error("Failed to rename [" + fileName + "] to [" + scheduledFilename + "].");
        }
        
        try
        {
            setFile(fileName, true, bufferedIO, bufferSize);
        }
        catch (IOException e)
        {
            errorHandler.error("setFile(" + fileName + ", true) call failed.");
        }
        // Set even when the rename failed, so the reopened file's start is taken as now.
        scheduledFilename = datedFilename;
        
        // Pruning runs in the backup's directory after the new file is open.
        deleteOldLogs(target.getAbsoluteFile().getParentFile());
    }
    
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
            throws IOException
    {
        // Passes the appender's own bufferedIO and bufferSize fields, not the arguments.
        super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
        // Seeding the count with the file length makes existing bytes count toward maxFileSize.
        // The cast relies on setQWForFiles installing a CountingQuietWriter.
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
        // Parses sizes such as "5MB" into 5242880. An unreadable value yields maxFileSize + 1.
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1L);
    }
    
    public void setDatePattern(String datePattern)
    {
        this.datePattern = datePattern;
    }
    
    protected void setQWForFiles(Writer writer)
    {
        // FileAppender calls this when it opens a file; the counting writer supplies the size that
        // subAppend checks.
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }
    
    protected void subAppend(LoggingEvent event)
    {
        if (fileName != null && qw != null)
        {
            long size = ((CountingQuietWriter) qw).getCount();
            // The check comes before the write, so the event that crosses the limit still goes
            // into the old file and the next event triggers the rollover.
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
                        // Re-sets the thread's interrupt status so the interruption stays visible
                        // after logging.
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
        // Keeps the newest maxBackupIndex backups. With 7 matches and an index of 5, the first 2
        // after sorting are deleted.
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
     * Parsing with a ParsePosition returns null on a mismatch instead of throwing, and it ignores
     * text after the date.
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
