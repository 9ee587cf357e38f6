package org.daltenia.fxclient.cccontrols.impl;

import java.util.List;

/**
 * Supplies the proposals that CC_AutoComplete shows for the text typed so far.
 */
public interface IAutoCompleteProvider
{
    /**
     * One proposal: the text shown, the id that becomes the value, an optional comment shown below
     * the text and an optional image.
     */
    public static class TextId
    {
        String i_text;
        String i_id;
        String i_comment;
        String i_image;

        /**
         * Comment and image are optional and may be passed as null; all four values are stored as
         * given.
         */
        public TextId(String text, String id, String comment, String image)
        {
            i_text = text;
            i_id = id;
            i_comment = comment;
            i_image = image;
        }

        public String getText()
        {
            return i_text;
        }

        public String getId()
        {
            return i_id;
        }

        public String getComment()
        {
            return i_comment;
        }

        public String getImage()
        {
            return i_image;
        }
    }

    /**
     * Never returns null; an empty list means no proposals.
     */
    public List<TextId> readProposals(String currentContent);
}
