package de.vdheide.mp3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.IOException;

/**
 * Stand-in for the MP3 tag library that MP3DBInfo was written against, which no package registry
 * serves. It has only what MP3DBInfo calls and hands the reading of the ID3 tags and the playing
 * time on to mp3agic.
 */
public class MP3File
{
    Mp3File mp3;
    ID3v1 tag;

    public MP3File(String fileName) throws IOException
    {
	try {
	    mp3 = new Mp3File(fileName);
	} catch (Exception e) {
	    throw new IOException(e.toString());
	}
	// An ID3v2 tag is read before an ID3v1 tag; either may be missing
	tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
    }

    /** Playing time in seconds */
    public long getLength()
    {
	return mp3.getLengthInSeconds();
    }

    public TagText getTitle()
    {
	return new TagText(tag == null ? null : tag.getTitle());
    }

    public TagText getArtist()
    {
	return new TagText(tag == null ? null : tag.getArtist());
    }

    public TagText getAlbum()
    {
	return new TagText(tag == null ? null : tag.getAlbum());
    }

    public TagText getGenre()
    {
	return new TagText(tag == null ? null : tag.getGenreDescription());
    }

    public TagText getTrack()
    {
	return new TagText(tag == null ? null : tag.getTrack());
    }
}
