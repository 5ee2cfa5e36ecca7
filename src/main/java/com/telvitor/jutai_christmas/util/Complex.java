/*
 * Each operation builds a new Complex from this number's fields and the argument's, and leaves
 * both operands unchanged.
 */
package com.telvitor.jutai_christmas.util;

/**
 * Immutable complex number for FFT.
 */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public Complex add(Complex b) {
        return new Complex(re + b.re, im + b.im);
    }

    public Complex minus(Complex b) {
        return new Complex(re - b.re, im - b.im);
    }

    public Complex multiply(Complex b) {
        // (a+bi)(c+di) = (ac−bd) + (ad+bc)i, so (1+2i)(3+4i) gives −5+10i.
        return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
    }

    /**
     * 模
     */
    public double getMod() {
        // For 3+4i this gives 5.
        return Math.sqrt(re * re + im * im);
    }
}
