package com.tencent.adcore.data;

import java.io.Serializable;

/** Share info handed to the landing page (Serializable, so it travels as an Intent extra). */
public class AdShareInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
