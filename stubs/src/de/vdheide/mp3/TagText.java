package de.vdheide.mp3;

/**
 * Part of the MP3File stand-in: the text of one ID3 tag, null when the tag is absent.
 */
public class TagText
{
    String text;

    TagText(String text)
    {
	this.text = text;
    }

    public String getTextContent()
    {
	return text;
    }
}
