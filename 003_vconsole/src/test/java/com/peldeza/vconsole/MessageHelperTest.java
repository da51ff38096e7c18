package com.peldeza.vconsole;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

public class MessageHelperTest {

    @Test
    public void scrubMessageKeepsLineBreaksAndLeadingIndentOnly() {
        // the README's example
        assertThat(MessageHelper.scrubMessage("step failed\n  caused by: x"))
                .isEqualTo("step failed</br>&nbsp&nbspcaused by: x");
        // a leading tab is five non-breaking spaces; the first line's indent counts too
        assertThat(MessageHelper.scrubMessage("\tat a\n \tb"))
                .isEqualTo("&nbsp&nbsp&nbsp&nbsp&nbspat a</br>&nbsp&nbsp&nbsp&nbsp&nbsp&nbspb");
        // spaces and tabs after the first other character of a line stay as they are
        assertThat(MessageHelper.scrubMessage("a b\tc\n\n")).isEqualTo("a b\tc</br></br>");
    }
}
