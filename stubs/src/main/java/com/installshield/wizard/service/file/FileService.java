/*
 * Stand-in for the installer program's file service, doing the file work itself. Moves and copies
 * make the target's folders and answer 0 when done (1 would be a deferred operation); a failure
 * throws ServiceException.
 */
package com.installshield.wizard.service.file;

import com.installshield.wizard.service.ServiceException;
import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService
{
    public boolean fileExists(String name)
    {
        return new File(name).exists();
    }

    private static Path target(String dest) throws IOException
    {
        Path d = new File(dest).toPath();
        if (d.getParent() != null)
            Files.createDirectories(d.getParent());
        return d;
    }

    private static CopyOption[] options(boolean overwrite)
    {
        return overwrite ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new CopyOption[0];
    }

    public int moveFile(String source, String dest, boolean overwrite) throws ServiceException
    {
        try {
            Files.move(new File(source).toPath(), target(dest), options(overwrite));
            return 0;
        } catch (IOException e) {
            throw new ServiceException("move " + source + " to " + dest + " failed", e);
        }
    }

    public int copyFile(String source, String dest, boolean overwrite) throws ServiceException
    {
        try {
            Files.copy(new File(source).toPath(), target(dest), options(overwrite));
            return 0;
        } catch (IOException e) {
            throw new ServiceException("copy " + source + " to " + dest + " failed", e);
        }
    }

    public int deleteFile(String name) throws ServiceException
    {
        try {
            Files.delete(new File(name).toPath());
            return 0;
        } catch (IOException e) {
            throw new ServiceException("delete " + name + " failed", e);
        }
    }

    public int setFileExecutable(String name)
    {
        return new File(name).setExecutable(true) ? 0 : -1;
    }
}
