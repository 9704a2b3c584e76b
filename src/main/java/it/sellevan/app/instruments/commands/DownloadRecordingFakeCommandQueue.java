/*
 * Keeps two command lists, pending and executed, and moves a command from the first to the second
 * when it is marked done; a flag only records that the queue was stopped. It also saves downloaded
 * recording bytes as files in the app's private files directory. Every file name starts with one
 * timestamp prefix taken when the queue is built. The header file is written in one call, while
 * data and anomaly blocks are appended through streams that open on the first write and stay open
 * until the matching close call. Files can be read back as byte arrays, and per-measure header and
 * data files are kept in maps keyed by measure index.
 */
package it.sellevan.app.instruments.commands;

import android.content.Context;
import android.util.Log;

import it.sellevan.app.database.models.CloudItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DownloadRecordingFakeCommandQueue implements ICommandQueue {

    private Context context;
    private CloudItem.Category cloudItemCategory;
    private ArrayList<Command> commands;
    private ArrayList<Command> executedCommands;
    private boolean stopping = false;
    private String tempFilename;
    private String name;

    public DownloadRecordingFakeCommandQueue(Context context, String name, CloudItem.Category cloudItemCategory) {

        this.context = context;
        this.cloudItemCategory = cloudItemCategory;
        commands = new ArrayList<>();
        executedCommands = new ArrayList<>();
        // The prefix is fourteen digits: four for the year, then two each for month, day, hour,
        // minute and second.
        tempFilename = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", new Date());
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addCommand(Command command) {

        commands.add(command);
    }

    /**
     * Matches by identity (==), not equals, so only the very instance that was added moves.
     * Removing inside the for-each is allowed here only because break leaves the loop at once. A
     * null or non-pending command changes nothing.
     */
    public void moveToExecutedCommands(Command command) {

        if (command != null) {
            for (Command cmd : commands) {
                if (cmd == command) {
                    executedCommands.add(cmd);
                    commands.remove(cmd);
                    break;
                }
            }
        }
    }

    public ArrayList<Command> getExecutedCommands() {

        return executedCommands;
    }

    /**
     * Stays the same while commands move from pending to executed: 3 pending and 2 executed gives
     * 5 both before and after a move.
     */
    public int getTotal() {

        return commands.size() + executedCommands.size();
    }

    public int count() {

        return commands.size();
    }

    /**
     * Looks at the head without removing it; only moveToExecutedCommands takes it out of the
     * pending list.
     */
    public Command readNextCommand() {

        return (commands.size() > 0) ? commands.get(0) : null;
    }

    public Command getLastExecutedCommand() {

        return (executedCommands.size() > 0) ? executedCommands.get(executedCommands.size() - 1) : null;
    }

    @Override
    public boolean isStopped() {

        return stopping;
    }

    /**
     * Only sets the flag. Pending commands stay queued, and no method here clears the flag again.
     */
    public void stopQueue() {

        stopping = true;
    }

    /**
     * The two streams stay open across calls so that each block is appended to the same file.
     */
    private File headerFile;
    private File dataFile;
    private File anomalyFile;
    private FileOutputStream dataFileOutputStream;
    private FileOutputStream anomalyOutputStream;

    /**
     * Logs a failed close and swallows it, so cleanup inside an error path does not throw again.
     */
    private void closeQuietly(FileOutputStream outputStream) {

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    /**
     * The extension must carry its own dot. The stream is not in append mode, so an existing file
     * with the same name is overwritten. The finally block closes the stream even when the write
     * fails, and the IOException still reaches the caller.
     */
    private File writeFile(String extension, byte[] bytes) throws IOException {

        String filename = String.format("%s%s", tempFilename, extension);
        File file = new File(context.getFilesDir(), filename);

        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(bytes);
        } finally {
            outputStream.close();
        }

        return file;
    }

    /**
     * On failure the header file is set to null and nothing is logged.
     */
    public void setHeaderDataBytes(byte[] bytes) {

        try {
            headerFile = writeFile(".hed", bytes);
        } catch (IOException e) {
            headerFile = null;
        }
    }

    /**
     * The extension is given without the dot, because the format adds it. The stream opens in
     * append mode, so bytes go after anything already in the file. If a write fails, dataFile and
     * the stream are reset, so the next call reopens the same file name and appends to it.
     */
    public void writeDataBlocksBytes(byte[] bytes, String extension) {

        try {
            if (dataFileOutputStream == null) {
                String filename = String.format("%s.%s", tempFilename, extension);
                dataFile = new File(context.getFilesDir(), filename);
                dataFileOutputStream = new FileOutputStream(dataFile, true);
            }
            dataFileOutputStream.write(bytes);
        } catch (IOException e) {
            Log.e(getClass().getName(), Log.getStackTraceString(e));
            dataFile = null;
            closeQuietly(dataFileOutputStream);
            dataFileOutputStream = null;
        }
    }

    /**
     * Call only after the last writeDataBlocksBytes, because the stream field keeps pointing at
     * the closed stream.
     */
    public void closeDataBlocksBytes() {

        if (dataFileOutputStream != null) {
            try {
                dataFileOutputStream.close();
            } catch (IOException e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    public void writeAnomalyBlocksBytes(byte[] bytes) {

        try {
            if (anomalyOutputStream == null) {
                String filename = String.format("%s.ano", tempFilename);
                anomalyFile = new File(context.getFilesDir(), filename);
                anomalyOutputStream = new FileOutputStream(anomalyFile, true);
            }
            anomalyOutputStream.write(bytes);
        } catch (IOException e) {
            Log.e(getClass().getName(), Log.getStackTraceString(e));
            anomalyFile = null;
            closeQuietly(anomalyOutputStream);
            anomalyOutputStream = null;
        }
    }

    public void closeAnomalyBlocksBytes() {

        if (anomalyOutputStream != null) {
            try {
                anomalyOutputStream.close();
            } catch (IOException e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    public File getHeaderFile() {
        return headerFile;
    }

    public File getDataFile() {
        return dataFile;
    }

    public File getAnomalyFile() {
        return anomalyFile;
    }

    /**
     * Sizes the array from file.length(), so a 1024-byte file gives a 1024-byte array, filled by
     * one read call. A null file, or a failed read, gives an empty array.
     */
    private byte[] getBytes(File file) {

        byte[] result;
        if (file == null) {
            result = new byte[]{};
        } else {
            try {
                result = new byte[(new Double(file.length())).intValue()];
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                try {
                    bufferedInputStream.read(result, 0, result.length);
                } finally {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
                result = new byte[]{};
            }
        }
        return result;
    }

    public byte[] getDataFileBytes() {

        return getBytes(dataFile);
    }

    public byte[] getAnomalyFileBytes() {

        return getBytes(anomalyFile);
    }

    /**
     * These maps are created on the first set call, so their getters return null until then.
     */
    private HashMap<Short, File> macrotestHeaderFiles;
    private HashMap<Short, File> macrotestDataFiles;
    private HashMap<Integer, String> macrotestMarkerLabels;

    public HashMap<Short, File> getMacrotestHeaderFiles() {
        return macrotestHeaderFiles;
    }

    /**
     * For measure 3 the file is named with the prefix followed by "-3.hed". If the write fails,
     * the error is logged and null is stored under that index, so the key still exists. Reusing an
     * index overwrites both the file and the map entry.
     */
    public void setMacrotestHeaderDataBytes(short measureIndex, byte[] bytes) {

        if (macrotestHeaderFiles == null) {
            macrotestHeaderFiles = new HashMap<>();
        }
        File headerFile = null;
        try {
            headerFile = writeFile(String.format("-%d.hed", measureIndex), bytes);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), String.format("Error on writing macrotest header file for measure %d", measureIndex), e);
        }
        macrotestHeaderFiles.put(measureIndex, headerFile);

    }

    public HashMap<Short, File> getMacrotestDataFiles() {
        return macrotestDataFiles;
    }

    /**
     * Follows the same naming and failure rules as the header variant, with ".dat" as the
     * extension.
     */
    public void setMacrotestDataDataBytes(short measureIndex, byte[] bytes) {

        if (macrotestDataFiles == null) {
            macrotestDataFiles = new HashMap<>();
        }
        File dataFile = null;
        try {
            dataFile = writeFile(String.format("-%d.dat", measureIndex), bytes);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), String.format("Error on writing macrotest data file for measure %d", measureIndex), e);
        }
        macrotestDataFiles.put(measureIndex, dataFile);
    }

    public HashMap<Integer, String> getMacrotestMarkerLabels() {
        return macrotestMarkerLabels;
    }

    /**
     * Stores the caller's map reference as given.
     */
    public void setMacrotestMarkerLabels(HashMap<Integer, String> macrotestMarkerLabels) {
        this.macrotestMarkerLabels = macrotestMarkerLabels;
    }

    public CloudItem.Category getCloudItemCategory() {
        return cloudItemCategory;
    }
}
