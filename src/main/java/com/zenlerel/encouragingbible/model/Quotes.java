/*
 * Holds one quote with its numeric id and author. toString yields only the quote text, and copy
 * overwrites all three fields from another instance.
 */
package com.zenlerel.encouragingbible.model;

public class Quotes{
    private int id;
    private String quote;
    private String author;

    public int getId() {
        return id;
    }

    public void setQuoteId(int id) {
        this.id = id;
    }

    public String getQuoteText() {
        return quote;
    }

    public void setQuoteText(String _quote) {
        this.quote = _quote;
    }

    public String getAuthorName() {
        return author;
    }

    public void setAuthorName(String _author) {
        this.author = _author;
    }

    public String toString(){
        return quote;
    }

    public void copy(Quotes quote){
        this.id = quote.id;
        this.quote = quote.quote;
        this.author = quote.author;
    }
}
