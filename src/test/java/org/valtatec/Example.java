package org.valtatec;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.valtatec.commons.helpers.ByteStreamHelper;
import org.valtatec.commons.helpers.ByteStreamHelper2;
import org.valtatec.commons.log4j.RollingFileAppender;
import org.valtatec.commons.utils.file.FileHelper;
import org.valtatec.commons.utils.xml.BooleanTypeAdapter;
import org.valtatec.concurrent.Task;
import org.valtatec.concurrent.TaskPool;

/**
 * The library's one example: each part used once, as a user would. Run with "mvn -B test-compile exec:java".
 */
public class Example
{
    @XmlRootElement(name = "settings")
    public static class Settings
    {
        @XmlJavaTypeAdapter(BooleanTypeAdapter.class)
        public Boolean enabled;
    }
    
    public static void main(String[] args) throws Exception
    {
        // Hex helpers
        byte[] bytes = "Hello, hex!\u0001\u0002".getBytes("US-ASCII");
        System.out.print("ByteStreamHelper.bytes2Hexstring:\n" + ByteStreamHelper.bytes2Hexstring(bytes));
        System.out.println("ByteStreamHelper2.bytes2Hexstring: " + ByteStreamHelper2.bytes2Hexstring(bytes));
        ByteBuffer buf = ByteStreamHelper.wrap("48690A");
        System.out.println("ByteStreamHelper.wrap(\"48690A\"): " + buf.remaining() + " bytes, first " + (char) buf.get(0));
        
        // Rolling appenders, set up from a properties file
        PropertyConfigurator.configure(Example.class.getResource("example-log4j.properties"));
        Logger dateLog = Logger.getLogger("date");
        Logger updateLog = Logger.getLogger("update");
        for (int i = 0; i < 30; i++)
        {
            dateLog.info("line " + i);
            updateLog.info("line " + i);
            Thread.sleep(50);
        }
        // A DateTime rollover in the same second as the last one is skipped, so wait past it.
        Thread.sleep(1100);
        for (Logger logger : new Logger[] { dateLog, updateLog })
        {
            RollingFileAppender appender = (RollingFileAppender) logger.getAllAppenders().nextElement();
            appender.rollOver();
        }
        String[] logs = new File("target/example-logs").list();
        Arrays.sort(logs);
        System.out.println("log files: " + Arrays.toString(logs));
        
        // Folder copy and delete
        new File("target/example-copy/src/sub").mkdirs();
        FileWriter writer = new FileWriter("target/example-copy/src/sub/b.txt");
        writer.write("b");
        writer.close();
        FileHelper.foldercopy("target/example-copy/src", "target/example-copy/dst", true);
        System.out.println("copied: " + FileHelper.fileExist("target/example-copy/dst/sub/b.txt"));
        System.out.println("deleted: " + FileHelper.folderDelete("target/example-copy"));
        
        // Tasks on a pool
        TaskPool pool = new TaskPool(2);
        Task ticker = new Task()
        {
            int ticks;
            
            public void run()
            {
                System.out.println("ticker: tick " + (++ticks));
                fixedSleep(100);
            }
        };
        Task sleeper = new Task()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(60000);
                }
                catch (InterruptedException e)
                {
                    System.out.println("sleeper: woken");
                }
            }
        };
        pool.execute(ticker);
        pool.execute(sleeper);
        Thread.sleep(350);
        ticker.terminate();
        sleeper.terminate();
        pool.shutdown();
        System.out.println("tasks scheduled: " + pool.getExecutionCount());
        
        // JAXB with BooleanTypeAdapter
        Settings settings = (Settings) JAXBContext.newInstance(Settings.class).createUnmarshaller()
                .unmarshal(new StringReader("<settings><enabled>TRUE</enabled></settings>"));
        System.out.println("<enabled>TRUE</enabled> gives " + settings.enabled);
    }
}
