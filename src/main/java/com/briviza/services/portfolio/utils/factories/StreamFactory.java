/*
 * Opens files for reading as buffered streams, from a singleton that holds no state.
 */
package com.briviza.services.portfolio.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
    @Inject
    public StreamFactory()
    {

    }

    /**
     * Each call opens a new stream that the caller must close. A missing file, a directory or a
     * file that cannot be opened throws FileNotFoundException before any buffer is created.
     */
    public InputStream createFileInputStream( File file ) throws FileNotFoundException
    {
        return new BufferedInputStream( new FileInputStream( file ) );
    }
}
