/*
 * Data holder that the database maps one "tricks" child onto. Every field has a setter the mapper
 * can fill. Only the first tip's title, content, colour and image have getters, so only those four
 * can be read by other code.
 */
package com.tools.whatsbox;

/**
 * One entry of the "tricks" node: five tips, each with title, content, background colour, image
 * and ad flag. The list shows the first.
 */
public class Trick {

    /**
     * Filled by setId; no getter reads it back.
     */
    private String id;
    private String title, title2, title3, title4, title5;
    private String content, content2, content3, content4, content5;
    private String color, color2, color3, color4, color5;
    private String image, image2, image3, image4, image5;
    /**
     * Boxed Boolean, so a flag missing from the node stays null rather than false.
     */
    private Boolean ad, ad2, ad3, ad4, ad5;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getColor() {
        return color;
    }

    public String getImage() {
        return image;
    }

    /**
     * No constructor is declared, so the mapper uses the implicit no-argument one to create the
     * object before calling these setters.
     */
    public void setId(String id) { this.id = id; }

    public void setTitle(String title) { this.title = title; }
    /**
     * Setter names must match the node's keys: a "title2" key reaches setTitle2, and a key with no
     * matching setter or field is not mapped.
     */
    public void setTitle2(String title2) { this.title2 = title2; }
    public void setTitle3(String title3) { this.title3 = title3; }
    public void setTitle4(String title4) { this.title4 = title4; }
    public void setTitle5(String title5) { this.title5 = title5; }

    public void setContent(String content) { this.content = content; }
    public void setContent2(String content2) { this.content2 = content2; }
    public void setContent3(String content3) { this.content3 = content3; }
    public void setContent4(String content4) { this.content4 = content4; }
    public void setContent5(String content5) { this.content5 = content5; }

    public void setColor(String color) { this.color = color; }
    public void setColor2(String color2) { this.color2 = color2; }
    public void setColor3(String color3) { this.color3 = color3; }
    public void setColor4(String color4) { this.color4 = color4; }
    public void setColor5(String color5) { this.color5 = color5; }

    public void setImage(String image) { this.image = image; }
    public void setImage2(String image2) { this.image2 = image2; }
    public void setImage3(String image3) { this.image3 = image3; }
    public void setImage4(String image4) { this.image4 = image4; }
    public void setImage5(String image5) { this.image5 = image5; }

    public void setAd(Boolean ad) { this.ad = ad; }
    public void setAd2(Boolean ad2) { this.ad2 = ad2; }
    public void setAd3(Boolean ad3) { this.ad3 = ad3; }
    public void setAd4(Boolean ad4) { this.ad4 = ad4; }
    public void setAd5(Boolean ad5) { this.ad5 = ad5; }
}
