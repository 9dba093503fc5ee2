/*
 * Maps a token type string to a new Token subclass and reads the user type back out of an
 * encrypted token. getTokenType returns the user type that createToken embedded, which callers can
 * pass to getToken when it is one of the three type constants.
 */
package com.bratanex.auth.token;

public class TokenFactory {


    public static final String INNER_TOKEN_TYPE = "INNER";
    public static final String CUSTOMER_TOKEN_TYPE = "CUST";
    public static final String EMP_TOKEN_TYPE = "EMP";


    public static Token getToken(String tokenType) {
        Token tokenCheck = null;

        // A null type makes the switch throw a NullPointerException; any other unlisted type
        // returns null.
        switch (tokenType) {
            case INNER_TOKEN_TYPE:
                tokenCheck = new InnerToken();
                break;
            case CUSTOMER_TOKEN_TYPE:
                tokenCheck = new CustomerToken();
                break;
            case EMP_TOKEN_TYPE:
                tokenCheck = new EmpToken();
                break;
        }
        return tokenCheck;
    }

    public static String getTokenType(String token) {
        String[] tokens = Token.decryptTokenToArray(token);
        // Index 1 is the userType argument given to Token.createToken.
        return tokens[1];

    }


}
