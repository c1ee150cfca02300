package de.renmeno.accountlibrary.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularExpressionHelper {

    public final static int MEMBER_ID_MIN_LENGTH = 6;
    public final static int MEMBER_ID_LENGTH = 9;

    /**
     * Checks if the email address contains a sequence of chars followed
     * by an @, followed by chars, a dot and letters.
     */
    public static boolean isValidEmail(String email){
        String regExPattern = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]+";
        Pattern pattern = Pattern.compile(regExPattern, Pattern.DOTALL);

        Matcher matcher = pattern.matcher(email);
        if(matcher.find()){
            return true;
        }
        return false;
    }

    /**
     * Returns true when the String value can be parsed to a number
     */
    public static boolean isNumeric(String value) {
      try {
          // Accepts anything Double.parseDouble takes, e.g. "1e5" or "NaN".
          Double.parseDouble(value);
          return true;
      }
      catch (NumberFormatException e) {
          return false;
      }
    }

    /**
     * Method to validate if the memberId entered by the user is correct.
     */
    public static boolean validateMemberId(String value){

        //validate the size - value has to be between MEMBER_ID_MIN_LENGTH and MEMBER_ID_LENGTH
        int size = value == null ? 0 : value.length();
        if (size > MEMBER_ID_LENGTH || size < MEMBER_ID_MIN_LENGTH) {
             return false;
        }

        //calculate the mod-11 checksum over all digits but the last, which is the check digit
        int checksum = 0;
        // Weights are right-aligned: a value of length size starts at offset 9 - size, so the last
        // data digit always gets weight 2. For size 6, indices 0..4 use weights 6,5,4,3,2.
        int[] multiply = new int[]{3, 2, 7, 6, 5, 4, 3, 2};

        try {
            for(int index = 0; index < size - 1; index++) {
                // Every character must be a digit, otherwise Integer.parseInt throws and false is returned.
                checksum += Integer.parseInt(value.substring(index, index + 1)) * multiply[MEMBER_ID_LENGTH - size + index];
            }

            // Example "123456785": 3+4+21+24+25+24+21+16 = 138, 138 % 11 = 6, 11 - 6 = 5, which
            // matches the last digit.
            checksum = 11 - (checksum % 11);

            // Remainders 1 and 0 give 10 and 11, and both map to check digit 0.
            if (checksum == 10 || checksum == 11) {
                checksum = 0;
            }

            if (checksum == Integer.parseInt(value.substring(size - 1, size))) {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return false;

    }

    /**
     * Method used to validate a name.
     */
    public static boolean isValidName(String value){
        int maxLength = 30;
        // 1 to 30 characters of ASCII letters, U+00C0 to U+00FF, space, dot or hyphen. matches()
        // requires the whole string to fit.
        String regExPattern = "[a-zA-Z\u00c0-\u00ff .-]{1,"+maxLength+"}";
        Pattern pattern = Pattern.compile(regExPattern);

        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()){
            return true;
        }
        return  false;
    }
}
