import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Imports .ogg and .mp3 files by appending their tags to OggCarton.db in the output folder.
 */
public class OggCartonFileImporter
{
    OggCartonDBInfo info;
    String dbFileName;
    OggCarton parent;
    
    public OggCartonFileImporter(OggCarton parent)
    {
        this.parent = parent;
        // The path is fixed when the object is built, so a later change to RipInfo.outDirectory
        // does not move the database.
        dbFileName = RipInfo.outDirectory + File.separator + "OggCarton.db";
    }

        //attempts to import a file into the database
        //returns an empty list if the file is not a known type,
        //null on a write error, else a list holding the song record
    Vector importFile(File file)
    {
        File outputDirectory = new File(RipInfo.outDirectory);
        if(!outputDirectory.exists())
        {
            outputDirectory.mkdirs();
        }

        Vector imported = new Vector();

        String filename = file.getAbsolutePath();
        info = null;

        String fileType = getFileType(filename);
      
            //catch file errors
        try
            {
                //null file type means some problem,
                //just ignore it
                if(fileType == null)
                {
                    return imported;
                }

                //ignore case
                if(fileType.equalsIgnoreCase(".ogg"))
                {
                        //file type info for ogg files
                    info = new OggDBInfo(filename);
                }

                if(fileType.equalsIgnoreCase(".mp3"))
                {
                        //file type info for mp3 files
                    info = new MP3DBInfo(filename);
                }
                
                //null file info means a problem
                if(info == null)
                {
                    return imported;
                }

                // The track number is turned into a string for the record.
                imported.add(new SongRecord(info.getTrackName(), info.getArtistName(), info.getAlbumName(),
                                            Integer.toString(info.getTrackNumber()), info.getGenre(), filename));
    

                //open file in append mode     
                PrintWriter writer = new PrintWriter(new FileWriter(dbFileName, true));
                
                // Each record is six KEY=value lines followed by a blank line, which comes from
                // the extra "\n" after FILENAME.
                writer.println("TITLE=" + info.getTrackName());
                writer.println("ARTIST=" + info.getArtistName());
                writer.println("ALBUM=" + info.getAlbumName());
                writer.println("GENRE=" + info.getGenre());
                writer.println("TRACKNUMBER=" + info.getTrackNumber());
                writer.println("FILENAME=" + filename + "\n");
                
                writer.close();
                if(writer.checkError())
                {
                    throw new IOException("Error writing " + dbFileName);
                }
                
                return imported;
            }
            catch(IOException e)
            {
                parent.displayError(e.toString());
                // A null result means a write error. The record built above is dropped, and
                // importFolder skips the null and goes on with the other files.
                return null;
            }
    }


        //attempts to import files recursively from
        //a directory. Returns songs that were imported
    Vector importFolder(File directory)
    throws IOException
    {
        
            //just import the file if we are given one
        if(!directory.isDirectory())
        {
            return importFile(directory);
        }
            //case of recursively importing
            //files from the directory
        else
        {   
            Vector imported = new Vector();
        
            File files[];
            // listFiles() returns null for an unreadable directory.
            files = directory.listFiles();
                //unreadable directory
            if(files == null)
            {
                return imported;
            }
            for(int i = 0; i < files.length; i++)
            {
                // Subdirectories are imported recursively, and plain files go to importFile().
                Vector currentSubFile = importFolder(files[i]);
                if(currentSubFile != null)
                {
                    imported.addAll(currentSubFile);
                }
            }
            
            return imported;
        }
            
    }

        //return the last four characters (the extension)
    String getFileType(String filename)
    {
        String extension;
        
        // The "extension" is just the last four characters. "a.ogg" gives ".ogg", "x.flac" gives
        // "flac", and names shorter than four characters give null.
        if(filename.length() < 4)
        {
            return null;
        }
        
        extension = filename.substring(filename.length() - 4);

        return extension;
    }

}
