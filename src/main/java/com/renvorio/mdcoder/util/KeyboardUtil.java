/*
 * Maps nine letters, upper or lower case, to the digits 1 to 9 row by row: w, e, r give 1 to 3; s,
 * d, f give 4 to 6; z, x, c give 7 to 9.
 */
package com.renvorio.mdcoder.util;

public class KeyboardUtil {

    public static char mapAlphaToNumber(char inputChar) {
        // Starts as the input, so any other character passes through unchanged; for example 'D'
        // gives '5' and 'q' stays 'q'.
        char outputChar = inputChar;

        switch (inputChar) {
            case 'w':
            case 'W':
                outputChar = '1';
                break;
            case 'e':
            case 'E':
                outputChar = '2';
                break;
            case 'r':
            case 'R':
                outputChar = '3';
                break;
            case 's':
            case 'S':
                outputChar = '4';
                break;
            case 'd':
            case 'D':
                outputChar = '5';
                break;
            case 'f':
            case 'F':
                outputChar = '6';
                break;
            case 'z':
            case 'Z':
                outputChar = '7';
                break;
            case 'x':
            case 'X':
                outputChar = '8';
                break;
            case 'c':
            case 'C':
                outputChar = '9';
                break;
        }
        return outputChar;
    }

}
