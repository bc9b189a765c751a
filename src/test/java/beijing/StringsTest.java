/*
 * Reads each language's strings resource as ISO-8859-1 text split on NUL and compares it with
 * English: there must be the same number of texts, and the same ids must be empty or filled. Each
 * language must also keep the two endings that the game overwrites at run time.
 */
package beijing;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The five strings files hold the same texts, with the two places that the game patches. */
public class StringsTest
{
    private static List<String> texts(String language) throws Exception
    {
        InputStream in = StringsTest.class.getResourceAsStream("/strings_" + language + ".bin");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
        {
            bytes.write(b);
        }
        List<String> texts = new ArrayList<String>();
        // A limit of -1 keeps trailing empty strings, so empty texts at the end still count toward
        // the sizes compared below.
        for (String text : new String(bytes.toByteArray(), "ISO-8859-1").split("\0", -1))
        {
            texts.add(text);
        }
        return texts;
    }

    @Test
    public void everyLanguageHasEveryTextWithTheLoadingDigitsAndTheVersionPlaceholder() throws Exception
    {
        List<String> english = texts("en");
        for (String language : new String[] { "en", "fr", "it", "ge", "sp" })
        {
            List<String> texts = texts(language);
            assertEquals(language, english.size(), texts.size());
            for (int id = 0; id < english.size(); id++)
            {
                assertEquals(language + " text " + Integer.toHexString(id), english.get(id).isEmpty(),
                        texts.get(id).isEmpty());
            }
            assertTrue(language, texts.get(0x01).endsWith("000%"));
            assertTrue(language, texts.get(0x6B).endsWith(" 0.0.0"));
        }
    }
}
