/*
 * Checks the markup parser in two ways. End to end, display names, action messages and command
 * replies must reach the player as styled text. Directly, Text.parse output is rendered back to
 * tag form by TextMarkup.markup and compared. The direct cases cover tag closing, aliases,
 * escapes, literal leftovers, gradient and rainbow colour steps, and legacy & and § codes.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import belvedor.text.Text;
import standin.host.TextMarkup;

class TextTest extends HostTest {
    @Test
    void tagsReachThePlayerAsStyledText() {
        steve("/npc create Bob");
        steve("/npc displayname Bob <gradient:#ff0000:#0000ff>Bobby</gradient> &aGreen");
        host.clear("Steve");
        host.line("tick 10");
        // Five letters from #ff0000 to #0000ff step by quarters: red is 255, 191.25, 127.5, 63.75,
        // 0, which gives ff, bf, 7f, 3f, 00. Fractions are therefore cut off rather than rounded,
        // and the &a text after the space is plain green.
        assertTrue(packets("Steve").stream().anyMatch(p -> p.contains("23=<#ff0000>B</#ff0000><#bf003f>o</#bf003f>"
                + "<#7f007f>b</#7f007f><#3f00bf>b</#3f00bf><#0000ff>y</#0000ff> <green>Green</green>, 15=3")),
                packets("Steve").toString());
        steve("/npc action Bob any_click add message <bold>Hi <red>{player}</red></bold><newline>&6gold");
        steve("/npc action Bob any_click execute");
        // {player} becomes the clicking player's name, bold carries into the nested red span,
        // <newline> becomes a line break and &6 starts gold.
        assertTrue(marked("Steve").contains("<b>Hi </b><red><b>Steve</b></red>\n<gold>gold</gold>"),
                marked("Steve").toString());
        steve("/holo create Sign <yellow>Sign");
        // The reply prefix is itself gradient coloured, and the argument keeps its own yellow.
        assertTrue(last(marked("Steve")).startsWith("<#ff9c00>N</#ff9c00><#ffad00>P</#ffad00><#ffbe00>C</#ffbe00>"
                + "<#ffd000>s</#ffd000> <dark_gray>»</dark_gray> <gray>Created hologram </gray><yellow>Sign</yellow>"));
        steve("/holo info Nope");
        assertEquals("<red>No hologram named Nope.</red>", last(marked("Steve")));
        host.line("tick 10");
        assertTrue(packets("Steve").stream().anyMatch(p -> p.contains("23=<yellow>Sign</yellow>, 15=3")));
    }

    private static void parses(String markup, String input) {
        // The input is passed as the failure message so that a broken case names itself.
        assertEquals(markup, TextMarkup.markup(Text.parse(input)), input);
    }

    @Test
    void tagsClosingAndEscapes() {
        // Closing an outer tag also closes the tags opened inside it.
        parses("<b><i>x</i></b>y", "<b><i>x</b>y");
        // <reset> closes everything that is open.
        parses("<b>a</b>b", "<bold>a<reset>b");
        // Tag names match regardless of case.
        parses("<red>R</red>", "<RED>R");
        // A closing tag with nothing to close is dropped.
        parses("z", "</nope>z");
        // A bare </> with nothing open stays as text.
        parses("a</>b", "a</>b");
        // Inside red, a bare </> also stays as text and red goes on.
        parses("<red>a</>b</red>", "<red>a</>b");
        // A backslash before < turns that tag into plain text, while later tags still work.
        parses("<red>x <u>y</u>", "\\<red>x <u>y");
        // A backslash before anything else, and an unknown tag, stay as written.
        parses("a\\b<unknown>c", "a\\b<unknown>c");
        // <!i> ends italic the way a closing tag does.
        parses("<i>a</i>b", "<i>a<!i>b");
        // c: and colour: are accepted for color, and the grey spellings map to gray.
        parses("<red>r</red><gray>g</gray><dark_gray>d</dark_gray>", "<c:red>r</c:red><colour:grey>g</colour><dark_grey>d");
        // A five-digit hex and a color tag with no value both stay as text.
        parses("<color:#12345>w <color>v", "<color:#12345>w <color>v");
        // Hex is lowercased, and the outer colour resumes after a nested colour closes.
        parses("<#00ff00>a</#00ff00><blue>b</blue><#00ff00>c</#00ff00>d", "<#00FF00>a<color:blue>b</color>c</#00ff00>d");
        parses("a\nb\nc", "a<newline>b<br>c");
        parses("<st><obf>s</obf></st><u>u</u>", "<st><obf>s</obf></st><underline>u");
    }

    @Test
    void gradientAndRainbowColours() {
        // Named red and blue are #ff5555 and #5555ff, so the middle of three letters is their
        // average, #aa55aa; the two ends keep their names.
        parses("<red>a</red><#aa55aa>b</#aa55aa><blue>c</blue>", "<gradient:red:blue>abc");
        // Styling inside a gradient keeps its colour step, and text after </gradient> is
        // uncoloured.
        parses("<red>a</red><#aa55aa><b>b</b></#aa55aa><blue>c</blue>d", "<gradient:red:blue>a<b>b</b>c</gradient>d");
        // Three stops over five letters put the middle stop on the third letter.
        parses("<#ff0000>a</#ff0000><#7f7f00>b</#7f7f00><#00ff00>c</#00ff00><#007f7f>d</#007f7f><#0000ff>e</#0000ff>",
                "<gradient:#ff0000:#00ff00:#0000ff>abcde");
        // With no stops the gradient runs white to black, and the middle value of 127.5 is cut to
        // 7f.
        parses("<white>d</white><#7f7f7f>e</#7f7f7f><black>f</black>", "<gradient>def");
        // A single stop colours the whole text.
        parses("<red>one</red>", "<gradient:red>one");
        // Rainbow over three letters gives red, green and blue.
        parses("<#ff0000>a</#ff0000><#00ff00>b</#00ff00><#0000ff>c</#0000ff>", "<rainbow>abc</rainbow>");
        // A nested gradient colours its own letters, and the outer gradient goes on after it.
        parses("<red>a</red><green>b</green><blue>c</blue>", "<gradient:red:blue>a<gradient:green:green>b</gradient>c</gradient>");
    }

    @Test
    void legacyCodes() {
        // A new colour code closes the colour and bold before it, and &r ends all styling.
        parses("<green>G<b>b </b></green><#123456>h </#123456>p", "&aG&lb &#123456h &rp");
        // § works like &, and the format letter is accepted in upper case.
        parses("<red>S<b>ect</b></red>", "§cS§Lect");
        // A legacy colour replaces a colour set by a tag.
        parses("<yellow>Y </yellow><aqua>A</aqua>", "<yellow>Y &bA");
        // &r also closes colours opened by tags.
        parses("<red>x</red> y", "<red>x&r y");
        // Incomplete or unknown codes and a stray < stay as literal text.
        parses("&#zzzzzzq &xz & § a<b&", "&#zzzzzzq &xz & § a<b&");
    }
}
