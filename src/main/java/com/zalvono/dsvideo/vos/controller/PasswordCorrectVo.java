/*
 * Response whose data holds one flag that reports whether a password was correct.
 */
package com.zalvono.dsvideo.vos.controller;

import com.zalvono.dsvideo.vos.BaseVo;

public class PasswordCorrectVo extends BaseVo {

    Correct data;

    public Correct getData (){
        return data;
    }

    public static class Correct{
        boolean correct;

        public boolean isCorrect() {
            return correct;
        }
    }
}
