/*
 * Holds one song's catalog fields and answers keyword searches against them. The constructor
 * stores each field, plus lower-cased copies of the title, artist, album and genre. match uses the
 * MATCH_ANY bit to choose between matchAny and matchAll, which run substring searches on the
 * fields chosen by the other flag bits. getTrackLength opens the file with an Ogg or MP3 reader
 * chosen by its name.
 */
import java.io.IOException;
import java.io.PrintStream;

public class SongRecord 
{
   String titleString;
   String artistString;
   String albumString;
   String trackNumberString;
   String genreString;
   String fileNameString;
   String lcTitleString; 
   String lcArtistString;
   String lcAlbumString ;
   String lcTrackNumberString;
   String lcGenreString ;

  /**
   * Lower-cased copies are made once here, so case-insensitive searches need no conversion per
   * call; the track number and file name get none, and a null title, artist, album or genre throws
   * NullPointerException.
   */
  public SongRecord (String title, String artist, String album,
         String trackNumber, String genre, String fileName)
   {
      this.titleString = title;
      lcTitleString = title.toLowerCase();
      this.artistString = artist;
      lcArtistString = artist.toLowerCase();
      this.albumString = album;
      lcAlbumString = album.toLowerCase();
      this.trackNumberString = trackNumber;
      this.genreString = genre;
      lcGenreString = genre.toLowerCase();
      this.fileNameString = fileName;
   }

   public void printValue()
   {
      System.out.println(titleString);
      System.out.println(artistString);
      System.out.println(albumString);
      System.out.println(trackNumberString);
      System.out.println(genreString);
      System.out.println(fileNameString);
   }

   public void printFileName ()
   {
      this.printFileName (System.out);
   }

   public void printFileName (PrintStream out)
   {
      out.println (fileNameString);
   }

   public String getTitle ()
   {
      return titleString;
   }

   public String getArtist ()
   {
      return artistString;
   }

   public String getAlbum ()
   {
      return albumString;
   }

   public String getTrackNumber ()
   {
      return trackNumberString;
   }

   public String getGenre ()
   {
      return genreString;
   }

   public String getFileName ()
   {
      return fileNameString;
   }

   /**
    * flags is a bitmask of SongSearch constants, whose field bits choose where each term is looked
    * for.
    */
   public boolean match (String[] match, int flags, boolean caseSensitive)
   {
      // flag 0x10: any term may match instead of all terms
      if ((flags & SongSearch.MATCH_ANY) != 0) {
         return matchAny (match, flags, caseSensitive);
      } else {
         return matchAll (match, flags, caseSensitive);
      }
   }

   public boolean matchAny (String[] match, int flags, boolean caseSensitive)
   {
      // Returns true at the first term found in any selected title, artist, album or genre field;
      // with no terms or no such field bits it returns false. The case-insensitive path searches
      // the lower-cased fields with each term as given, so terms are expected in lower case.
      for (int i = 0; i < match.length; i++) {
         // Check title
         if ((flags & SongSearch.MATCH_TITLE) != 0) {
            if (caseSensitive) {
               if (titleString.indexOf (match[i]) != -1)
                  return true;
            } else {
               if (lcTitleString.indexOf (match[i]) != -1)
                  return true;
            }
         }
         // Check artist
         if ((flags & SongSearch.MATCH_ARTIST) != 0) {
            if (caseSensitive) {
               if (artistString.indexOf (match[i]) != -1)
                  return true;
            } else {
               if (lcArtistString.indexOf (match[i]) != -1)
                  return true;
            }
         }
         // Check album
         if ((flags & SongSearch.MATCH_ALBUM) != 0) {
            if (caseSensitive) {
               if (albumString.indexOf (match[i]) != -1)
                  return true;
            } else {
               if (lcAlbumString.indexOf (match[i]) != -1)
                  return true;
            }
         }
         // Check genre
         if ((flags & SongSearch.MATCH_GENRE) != 0) {
            if (caseSensitive) {
               if (genreString.indexOf (match[i]) != -1)
                  return true;
            } else {
               if (lcGenreString.indexOf (match[i]) != -1)
                  return true;
            }
         }
      }
      return false;
   }

   public boolean matchAll (String[] match, int flags, boolean caseSensitive)
   {
      // Every term must be found in at least one of the selected fields
      for (int i = 0; i < match.length; i++) {
         // found is reset for each term, so one term's hit does not count for the next; an empty
         // term list returns true. Example: terms love and beatles with the title and artist bits,
         // case-insensitive, title All You Need Is Love, artist The Beatles: love is in the title,
         // beatles is in the artist, so the result is true.
         boolean found = false;
         // Check title
         if ((flags & SongSearch.MATCH_TITLE) != 0) {
            if (caseSensitive) {
               if (titleString.indexOf (match[i]) != -1)
                  found = true;
            } else {
               if (lcTitleString.indexOf (match[i]) != -1)
                  found = true;
            }
         }
         // Check artist
         if ((flags & SongSearch.MATCH_ARTIST) != 0) {
            if (caseSensitive) {
               if (artistString.indexOf (match[i]) != -1)
                  found = true;
            } else {
               if (lcArtistString.indexOf (match[i]) != -1)
                  found = true;
            }
         }
         // Check album
         if ((flags & SongSearch.MATCH_ALBUM) != 0) {
            if (caseSensitive) {
               if (albumString.indexOf (match[i]) != -1)
                  found = true;
            } else {
               if (lcAlbumString.indexOf (match[i]) != -1)
                  found = true;
            }
         }
         // Check genre
         if ((flags & SongSearch.MATCH_GENRE) != 0) {
            if (caseSensitive) {
               if (genreString.indexOf (match[i]) != -1)
                  found = true;
            } else {
               if (lcGenreString.indexOf (match[i]) != -1)
                  found = true;
            }
         }
         // Check filename
         if ((flags & SongSearch.MATCH_FILENAME) != 0) {
            // The file name is always searched case-sensitively, whatever caseSensitive says.
            if (fileNameString.indexOf (match[i]) != -1)
               found = true;
         }
         if (!found)
            return false;
     }
     return true;
   }

   public long getTrackLength ()
   {
      try {
         // The reader is chosen by whether the extension text appears anywhere in the name, with
         // Ogg checked first; other names and read errors both give -1.
         if ((fileNameString.indexOf (".ogg") != -1) ||
             (fileNameString.indexOf (".OGG") != -1)) {
            OggDBInfo oggInfo = new OggDBInfo (this.fileNameString);
            return oggInfo.getLength ();
         } else if ((fileNameString.indexOf (".mp3") != -1) ||
                    (fileNameString.indexOf (".MP3") != -1)) {
            MP3DBInfo mp3Info = new MP3DBInfo (this.fileNameString);
            return mp3Info.getLength ();
         } else {
            return -1;
         }
      } catch (IOException e) {
         return -1;
      }
   }
}
