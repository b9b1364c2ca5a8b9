/*
 * Drives the DateTime and UpdateTime rolling appenders through log4j properties in a temporary
 * folder and checks the backup files they leave. Each test configures logger "rolling" with
 * appender R on app.log, logs until a file condition holds or 15 seconds pass, then asserts on
 * backup names of the form app.log.yyyyMMdd-HHmmss, parsed back to times. Log4j is reset after
 * each test so no appender from one test stays configured.
 */
package org.valtatec.commons.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingFileAppenderTest
{
    private static final long DAY = 86400000L;
    /**
     * Matches the tail after "app.log" in backup names, dot included, so backupTime can turn a
     * name back into milliseconds at second precision.
     */
    private final SimpleDateFormat backupFormat = new SimpleDateFormat("'.'yyyyMMdd-HHmmss");
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File log;
    
    @Before
    public void setUp()
    {
        log = new File(folder.getRoot(), "app.log");
    }
    
    @After
    public void tearDown()
    {
        LogManager.resetConfiguration();
    }
    
    /**
     * Builds the properties a log4j file would hold; every line starts with a second-precision
     * time in brackets, the form the DateTime appender reads back from a file's first line.
     */
    private Logger configure(Class<?> appender, String maxFileSize, int maxBackupIndex)
    {
        Properties props = new Properties();
        props.setProperty("log4j.logger.rolling", "INFO, R");
        props.setProperty("log4j.appender.R", appender.getName());
        props.setProperty("log4j.appender.R.File", log.getPath());
        props.setProperty("log4j.appender.R.MaxFileSize", maxFileSize);
        props.setProperty("log4j.appender.R.MaxBackupIndex", String.valueOf(maxBackupIndex));
        props.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.R.layout.ConversionPattern", "[%d{yyyy-MM-dd HH:mm:ss}] %m%n");
        PropertyConfigurator.configure(props);
        return Logger.getLogger("rolling");
    }
    
    private String[] backups()
    {
        // Only rolled files match, since app.log itself has no trailing dot; fixed-width stamps
        // make the sorted order the time order.
        String[] names = folder.getRoot().list((dir, name) -> name.startsWith("app.log."));
        Arrays.sort(names);
        return names;
    }
    
    private long backupTime(String name) throws Exception
    {
        return backupFormat.parse(name.substring("app.log".length())).getTime();
    }
    
    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
    }
    
    private void logUntil(Logger logger, BooleanSupplier done) throws Exception
    {
        // The deadline ends the loop after 15 seconds, so a rollover that never happens fails the
        // following assertions instead of hanging; 20 ms pauses spread the lines over several
        // seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            logger.info("line");
            Thread.sleep(20);
        }
    }
    
    @Test
    public void dateTimeMovesOldFileByFirstLineThenRollsAndDeletesOldest() throws Exception
    {
        // An app.log whose first line is dated a day back must become a backup named from that
        // date as soon as the appender is configured, before anything is logged.
        Date past = new Date(System.currentTimeMillis() - DAY);
        String oldLine = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(past) + "] old line\n";
        Files.write(log.toPath(), oldLine.getBytes("UTF-8"));
        String oldName = "app.log" + backupFormat.format(past);
        // start is cut to a whole second because backup names hold no milliseconds, so a backup
        // stamped in the current second still parses to a time at or after it.
        long start = System.currentTimeMillis() / 1000 * 1000;
        Logger logger = configure(DateTimeRollingFileAppender.class, "100", 2);
        assertEquals(Arrays.asList(oldName), Arrays.asList(backups()));
        assertEquals(oldLine, read(oldName));
        
        // With MaxFileSize 100 and MaxBackupIndex 2, logging first adds a second backup; a later
        // rollover deletes the oldest, the day-old file, so the first name changes while the count
        // stays two.
        logUntil(logger, () -> backups().length == 2);
        assertEquals(oldName, backups()[0]);
        logUntil(logger, () -> !backups()[0].equals(oldName));
        String[] names = backups();
        assertEquals(2, names.length);
        for (String name : names)
        {
            assertTrue(backupTime(name) >= start && backupTime(name) <= System.currentTimeMillis());
        }
    }
    
    @Test
    public void dateTimeNamesFileWithoutTimeByLastModified() throws Exception
    {
        // The first line has no bracketed time, so the backup name falls back to the last-modified
        // time, set a day back.
        Files.write(log.toPath(), "no time\n".getBytes("UTF-8"));
        log.setLastModified(System.currentTimeMillis() - DAY);
        String expected = "app.log" + backupFormat.format(new Date(log.lastModified()));
        configure(DateTimeRollingFileAppender.class, "100", 2);
        assertEquals(Arrays.asList(expected), Arrays.asList(backups()));
    }
    
    @Test
    public void updateTimeMovesFileOnStartThenRollsBySize() throws Exception
    {
        Files.write(log.toPath(), "old\n".getBytes("UTF-8"));
        long start = System.currentTimeMillis() / 1000 * 1000;
        // The old file is moved at configure time and named by the current time rather than by its
        // content, even with MaxBackupIndex 0.
        Logger logger = configure(UpdateTimeRollingFileAppender.class, "100", 0);
        String[] names = backups();
        assertEquals(1, names.length);
        assertTrue(backupTime(names[0]) >= start && backupTime(names[0]) <= System.currentTimeMillis());
        assertEquals("old\n", read(names[0]));
        
        // A size rollover in the second of the last one keeps the file, not overwriting that backup.
        logUntil(logger, () -> backups().length == 2);
        // The startup backup kept its content and the live file stayed under the 100-byte limit,
        // so the second backup holds logged lines from a size rollover.
        assertEquals("old\n", read(names[0]));
        assertTrue(log.length() < 100);
        assertTrue(read(backups()[1]).contains("] line\n"));
    }
    
    @Test
    public void rollOverOnDemandStartsFreshFile() throws Exception
    {
        Logger logger = configure(DateTimeRollingFileAppender.class, "1MB", 0);
        logger.info("before");
        // A DateTime rollover within the second the file began is skipped, so wait past it.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        ((RollingFileAppender) logger.getAppender("R")).rollOver();
        // The backup should now hold only the line from before rollOver, and app.log only the line
        // after it.
        logger.info("after");
        String[] names = backups();
        assertEquals(1, names.length);
        assertTrue(read(names[0]).endsWith("] before\n"));
        String current = read("app.log");
        assertTrue(current.endsWith("] after\n"));
        assertFalse(current.contains("before"));
    }
}
