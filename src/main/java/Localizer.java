/*
 * Reads a UTF-8 resource of bracketed sections into strings, which maps each section name to an
 * array of its non-blank lines, with ${name} references expanded from MIDlet properties or the
 * locale. load drives readResource, readUtf8, baseName and expandProperties in turn. getString and
 * getStringAt then look up entries, and getWrappedLines passes one through wrapText to break it
 * into lines that fit a pixel width. Failed lookups come back as marker strings such as "null:
 * key" or "error: key" rather than as exceptions. textBuffer is reused by every expandProperties
 * call.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Handles the loading and parsing of localization files
 */

/**
 * Translation File has UTF-8 encoding
 * Section names are enclosed in brackets
 * "key = value" is a valid entry
 * "key = value" sets the value of the key
 * Values may reference app properties or the locale with ${}'s.
 */
public class Localizer{
    public Hashtable strings = new Hashtable();
    public StringBuffer textBuffer = new StringBuffer();
    public String locale = null;

    public Localizer(){
        //Default ctor
    }

    public Localizer(MIDlet app, String file) throws IOException{
        load(app, file);
    }

    public void load(MIDlet app, String file) throws IOException {
        int start = 0;
        int end = 0;
        String section = null;
        Vector v = new Vector();
        // readUtf8 drops everything before the first '[', so the first line read here is normally
        // a section header.
        String rawtext = this.readUtf8(file);
        // locale is the file name without folders or extension, so "/lang/en.txt" gives "en". It
        // has to be set before any line is expanded, because ${app.locale} reads it.
        locale = baseName(file);

        while(true){
            end = rawtext.indexOf("\n", end);
            //Lines are cut before the newline and a carriage return ahead of it
            String str = rawtext.substring(start, end == -1 ? rawtext.length() : (end > start && rawtext.charAt(end-1) == '\r') ? end-1 : end);
            // The last line has no newline after it, so it is added here before the end-of-text
            // branch below stores the section; otherwise it would be lost.
            if(end == -1 && section != null && str != null && str.trim().length() > 0)
                v.addElement(this.expandProperties(str, app));
            // The end of the text takes the same branch as a new header, so the open section is
            // stored before returning.
            if((str.startsWith("[")) && (str.endsWith("]")) || end == -1){
                //New section. Close open section if any
                if(section != null){
                    // A section with no lines is never stored, so getString reports it as missing.
                    // A repeated section name replaces the earlier array.
                    if(v.size() > 0){
                        String[] temp = new String[v.size()];
                        v.copyInto(temp);
                        strings.put(section, temp);
                        v = new Vector();
                    }
                }
                if(end == -1)
                    return; //That's all folks
                // Clearing section for [version] and [ignore] makes every line up to the next
                // header be skipped.
                if(!str.equals("[version]") && !str.equals("[ignore]")){
                    // Strips the brackets, so "[menu]" is stored under "menu".
                    section = str.substring(1,str.length()-1);
                    v = new Vector();
                }
                else
                    section = null;
            }
            else if(section != null && str != null && str.trim().length() > 0){
                v.addElement(this.expandProperties(str, app));
            }
            // Step past the newline so the next search and the next line start after it.
            end++;
            start = end;
        }
    }

    public String baseName(String file){
        if(file.indexOf('/') != -1)
            file = file.substring(file.lastIndexOf('/') + 1, file.length());
        if(file.indexOf('.') != -1)
            file = file.substring(0, file.indexOf('.'));
        return file;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences by hand. A truncated sequence, a bad
     * continuation byte or a four-byte lead makes it return new String over the raw bytes in the
     * platform default encoding, and that result skips the header trimming below.
     */
    public String readUtf8(String resource) throws IOException{
        int offset = 0;
        int realOffset = 0;
        byte[] rawBytes = this.readResource(resource);
        // UTF-8 never yields more chars than bytes, so one char per byte is enough; realOffset
        // counts the chars actually written.
        char[] convert = new char[rawBytes.length];
        int len = rawBytes.length;
        while (offset < len) {
            int c = rawBytes[offset] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx*/
                    offset++;
					convert[realOffset++] = (char)c;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx   10xx xxxx*/
                    offset += 2;
                    if (offset > len)
						return new String(rawBytes, 0, len);
                    int char2 = rawBytes[offset-1];
                    if ((char2 & 0xC0) != 0x80)
						return new String(rawBytes, 0, len);
					// Bytes C3 A9, for example, give (0x03 << 6) | 0x29 = 0xE9.
					convert[realOffset++] = (char)(((c & 0x1F) << 6) |
											(char2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    offset += 3;
                    if (offset > len)
						return new String(rawBytes, 0, len);
                    char2 = rawBytes[offset-2];
                    int char3 = rawBytes[offset-1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
						return new String(rawBytes, 0, len);
					convert[realOffset++] = (char)(((c & 0x0F) << 12) |
											((char2 & 0x3F) << 6) |
											((char3 & 0x3F) << 0));
                    break;
                default:
                    /* 10xx xxxx,  1111 xxxx forbidden*/
					return new String(rawBytes, 0, len);
            }
        }

        //Skip everything before the first section
        int cut = 0;
        // Cuts off anything before the first '[', such as a byte-order mark. With no '[' at all,
        // cut reaches realOffset and the result is empty.
        for(cut = 0; cut < realOffset; cut++)
            if(convert[cut] == '[')
                break;


        return new String(convert, cut, realOffset - cut);
    }

    public byte[] readResource(String name){
        byte[] r = null;
        try{
            // Copies the resource one byte at a time. Any exception, including the one a missing
            // resource causes at in.read, leaves r null.
            InputStream in = this.getClass().getResourceAsStream(name);
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            int b = in.read();
            while (b >= 0) {
                buff.write(b);
                b = in.read();
            }
            in.close();
            r = buff.toByteArray();
        }
        catch (Exception e) { }
        return r;
    }

    /**
     * Replaces each ${name} with the MIDlet property of that name, or with locale for app.locale
     * when no such property exists; any other name is dropped. An unclosed "${" and the rest of
     * the line are copied unchanged. For example, "v${x}w" with property x = 1 gives "v1w".
     */
    public String expandProperties(String in, MIDlet app){
        textBuffer.setLength(0);
        int offset = 0;
        int start = -1;
        int end = -1;
        String found = null;
        while((start = in.indexOf("${", offset)) != -1){
            textBuffer.append(in.substring(offset, start));
            if((end = in.indexOf("}", start)) != -1) {
                found = in.substring(start + 2, end);
                if ((app != null) && (app.getAppProperty(found) != null))
                    textBuffer.append(app.getAppProperty(found));
                else if (found.equals("app.locale"))
                    textBuffer.append(locale);
            }
            else { //Appended until end
                offset = start;
                break;
            }
            offset = end + 1;
        }
        textBuffer.append(in.substring(offset));
        return textBuffer.toString();
    }

    /**
     * Obtain a localized string
     * @param key (formatted like "section.key" without quotes)
     * @return computed string or an error code
     */

    public String getString(String key){
        try{
            if(key == null)
                throw new NullPointerException("key is null");

            // A key with no dot is treated as a section name and returns that section's first
            // entry.
            if(key.indexOf(".") == -1)
                return getStringAt(key, 0); //May as well

            String section = key.substring(0, key.indexOf("."));
            String name = key.substring(key.indexOf(".") + 1, key.length());

            if(strings.get(section) == null)
                return "null: " + key;

            // An entry matches when its trimmed text before the first '=' equals name, and the
            // first match wins; lines with no '=' are skipped. "menu.play" finds "play = Start" in
            // section menu and returns "Start".
            String[] entries = (String[])strings.get(section);
            for(int i = 0; i < entries.length; i++){
                if(entries[i].indexOf("=") == -1)
                    continue;
                if(entries[i].substring(0,entries[i].indexOf("=")).trim().equals(name))
                    return entries[i].substring(entries[i].indexOf("=") + 1, entries[i].length()).trim();
            }

            return "null: " + key;
        }
        catch(Exception e){
            return "error: " + key;
        }
    }

    /**
     * Returns the trimmed value after the first '=' of the entry at index, or the whole line if it
     * has no '='. A negative index throws and ends in the catch, giving the error marker.
     */
    public String getStringAt(String key, int index){
        try{
            if(key == null)
                throw new NullPointerException("key is null");

            if(strings.get(key) == null)
                return "null: " + key + "[" + index + "]";

            String[] entries = (String[])strings.get(key);
            if(index >= entries.length)
                return "out: " + key + "[" + index + "]";

            if(entries[index].indexOf("=") == -1)
                return entries[index];
            return entries[index].substring(entries[index].indexOf("=") + 1, entries[index].length()).trim();
        }
        catch(Exception e){
            return "error: " + key + "[" + index + "]";
        }
    }

    public String[] getWrappedLines(String key, int index, Font f, int width){
        try{
            if(key == null)
                throw new NullPointerException("key is null");

            // A failed lookup's marker string is wrapped like ordinary text.
            String[] lines = wrapText(getStringAt(key, index), f, width);

            if(lines == null)
                return new String[]{"null: " + key};

            return lines;
        }
        catch(Exception e){
            return new String[]{"error: " + key};
        }
    }

    /**
     * First splits at the two-character sequences backslash-n and backslash-r written in the text,
     * then packs each paragraph's space-separated words into lines whose measured width stays
     * within width. A word that does not fit starts a new line even if it alone is wider.
     */
    public String[] wrapText(String item, Font f, int width){
        int len = item.length();
        String temp = "";
        String word = "";
        int start = 0;
        int end = 0;
        int flag = 0;
        Vector lines = new Vector();
        //Split into paragraphs at literal "\n" or "\r" sequences
        while(true){
            flag = item.indexOf("\\n", start);
            int cr = item.indexOf("\\r", start);
            // When both markers occur, the earlier one is used.
            if(cr != -1 && (flag == -1 || cr < flag))
                flag = cr;
            if(flag == -1)
                break;
            temp = item.substring(start, flag);
            lines.addElement(temp);
            // Skips both characters of the marker.
            start = flag + 2;
        }
        lines.addElement(item.substring(start, len));
        String[] paragraphs = new String[lines.size()];
        lines.copyInto(paragraphs);

        lines = new Vector();
        for(int p = 0; p < paragraphs.length; p++){
            start = 0;
            end = 0;
            temp = "";
            len = paragraphs[p].length();
            while((end = paragraphs[p].indexOf(" ", start)) != -1){
                word = paragraphs[p].substring(start, end);
                // The test measures a leading space even for a paragraph's first word, so it is
                // slightly stricter than the text actually kept.
                if(f.stringWidth(temp + " " + word) > width){
                    lines.addElement(temp);
                    temp = word;
                }
                else
                    temp += (start == 0 ? "" : " ") + word;
                start = end + 1;
            }
            // The text after the last space is the final word.
            word = paragraphs[p].substring(start, len);
            if (f.stringWidth(temp + " " + word) > width){
                lines.addElement(temp);
                // A blank final word adds no extra line.
                if(word != null && word.trim().length() != 0)
                    lines.addElement(word);
            }
            else
                lines.addElement(temp + " " + word);
        }
        String[] ret = new String[lines.size()];
        lines.copyInto(ret);
        return ret;
    }
}
