package com.yahoo.adw.closed_loop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;

/**
 * The local warehouse of a test: an embedded metastore and a warehouse under one folder, set up by
 * conf/hive-site.xml as for the README's commands. Hive's CLI and each job run in their own JVM
 * with that folder as working directory, as `hadoop jar` starts one Tool per JVM.
 */
public class LocalHive {
    public final File dir;
    /** Options of the JVMs started, such as system properties. */
    public final List<String> jvmOptions = new ArrayList<String>();
    private final List<String> statements = new ArrayList<String>();
    private int files = 0;

    public LocalHive(File dir) {
        this.dir = dir;
    }

    /** The fields of one table row, as Hive's text tables store them; null is Hive's \N. */
    public static String row(Object... fields) {
        // \001 is Hive's default field delimiter in text tables.
        return join("\001", fields);
    }

    /** The items of an array field of a row. */
    public static String items(Object... items) {
        // \002 is Hive's default delimiter between collection items.
        return join("\002", items);
    }

    private static String join(String separator, Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            sb.append(i == 0 ? "" : separator).append(values[i] == null ? "\\N" : values[i]);
        return sb.toString();
    }

    /** Queues the load of rows into a partition ("dt='20170101'") or, with null, into the table. */
    public LocalHive load(String table, String partition, String... rows) throws IOException {
        // Each load writes its own file. Its bare name resolves because the CLI runs with dir as
        // its working directory.
        File file = new File(dir, "rows" + (files++) + ".txt");
        // The trailing newline ends the last row as well.
        Files.write(file.toPath(), (String.join("\n", rows) + "\n").getBytes(StandardCharsets.UTF_8));
        statements.add("LOAD DATA LOCAL INPATH '" + file.getName() + "' INTO TABLE " + table
                + (partition == null ? "" : " PARTITION (" + partition + ")") + ";");
        return this;
    }

    /** Creates every table of src/main/hive, then runs the queued loads and the given statements. */
    public String hive(String... more) throws IOException, InterruptedException {
        List<String> args = new ArrayList<String>();
        File[] ddl = new File("src/main/hive").listFiles();
        // listFiles gives no fixed order, so sorting by name makes the -i scripts run in name
        // order. The relative path resolves against the test JVM's working directory.
        Arrays.sort(ddl);
        for (File file : ddl) {
            args.add("-i");
            args.add(file.getAbsolutePath());
        }
        statements.addAll(Arrays.asList(more));
        args.add("-e");
        // Loads end with ";", so given statements must carry their own.
        args.add(String.join(" ", statements));
        // Cleared so that the next call does not load the same rows again.
        statements.clear();
        return java("org.apache.hadoop.hive.cli.CliDriver", args.toArray(new String[0]));
    }

    /** Starts a job's main in its own JVM; fails unless it exits with 0. */
    public String run(Class<?> main, String... args) throws IOException, InterruptedException {
        return java(main.getName(), args);
    }

    private String java(String main, String... args) throws IOException, InterruptedException {
        // conf comes first on the classpath so that its hive-site.xml is found before any other
        // copy.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.net=ALL-UNNAMED",
                "-cp", new File("conf").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path")));
        // The JVM options go before the main class so they reach the JVM, not main.
        command.addAll(jvmOptions);
        command.add(main);
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts both into the output and into the failure message.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        // Output is read to its end before waitFor, so the child never blocks on a full pipe.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;)
                out.append(line).append('\n');
        }
        if (process.waitFor() != 0)
            throw new AssertionError(main + " failed:\n" + out);
        return out.toString();
    }

    /** The lines of every data file under a folder or of one file, decompressed, in path order. */
    public static List<String> lines(File path) throws IOException {
        List<String> lines = new ArrayList<String>();
        CompressionCodecFactory codecs = new CompressionCodecFactory(new Configuration());
        for (File file : dataFiles(path, new TreeSet<File>())) {
            // The codec is picked by file extension, e.g. .bz2; it is null for plain text.
            CompressionCodec codec = codecs.getCodec(new Path(file.getPath()));
            InputStream in = Files.newInputStream(file.toPath());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    codec == null ? in : codec.createInputStream(in), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;)
                    lines.add(line);
            }
        }
        return lines;
    }

    /** The files under a folder that hold data: hidden, "_" and checksum files left out. */
    public static TreeSet<File> dataFiles(File path, TreeSet<File> found) {
        // The TreeSet keeps paths sorted, so files are read in path order.
        if (path.isFile()) {
            found.add(path);
        } else if (path.isDirectory()) {
            // Names starting with "." (such as .crc checksums) or "_" (such as _SUCCESS) are
            // skipped, along with everything under them.
            for (File child : path.listFiles())
                if (!child.getName().startsWith(".") && !child.getName().startsWith("_"))
                    dataFiles(child, found);
        }
        return found;
    }
}
