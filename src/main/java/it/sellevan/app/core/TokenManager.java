/*
 * Builds a header from one DataToken or a list of them, always leaving parsedHeader non-null; a
 * null token or list yields an empty list.
 */
package it.sellevan.app.core;

import java.util.ArrayList;

public class TokenManager extends GenericHeader {

    public TokenManager(DataToken token) {
        ArrayList<DataToken> ph = new ArrayList<>();
        if (token != null)ph.add(token);
        initWithParsedHeader(ph);
    }

    public TokenManager(ArrayList<DataToken> parsedHeader) {
        initWithParsedHeader(parsedHeader);

    }

    public void setRootTokenPath(String rootTokenPath) {
        this.rootTokenPath = rootTokenPath;
    }

    private void initWithParsedHeader(ArrayList<DataToken> parsedHeader){
        // The given list is stored by reference, so later changes by the caller show up here.
        if (parsedHeader==null) {this.parsedHeader=new ArrayList<>();}else{this.parsedHeader=parsedHeader;}
    }

}
