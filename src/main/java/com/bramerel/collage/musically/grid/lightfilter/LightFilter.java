/*
 * Holds every parameter of one filter preset as public fields that start at the neutral values,
 * and builds a filled instance from a raw text resource. fromRaw reads the resource line by line
 * and passes each key and value to set, which parses the value by the field's type. Curve fields
 * go through curve, which turns control points into a 256-entry lookup table with
 * LightFilterHelper. A load either applies every line or throws, because read errors, unknown keys
 * and unparsable numbers all end in an exception.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * One filter preset. The neutral values leave an image as it is: identity curves, 0 for the
 * shifts, 1 for saturation, no plasma, no vignette, no grain.
 */
public class LightFilter {
    public int plasmaType;
    public int plasmaColor;
    public float plasmaScale = 1f;
    public float plasmaIntensity;
    public int plasmaBlendMode;
    public float plasmaOpacity;
    public float plasmaAngle;
    public int plasmaSeed;
    /**
     * Each curve field gets its own fresh table, so writing into one preset's table never changes
     * another's.
     */
    public int[] compositeCurve = identityCurve();
    public int[] redCurve = identityCurve();
    public int[] greenCurve = identityCurve();
    public int[] blueCurve = identityCurve();
    public int brightness;
    public int contrast;
    public int hue;
    public float saturation = 1f;
    public float exposure;
    public float highlights;
    public float shadows;
    public float temperature;
    public int tintColor;
    public float vignetteAmount;
    public float vignetteRadius = 1f;
    public float vignetteFeather = 0.5f;
    public int offsetX;
    public int offsetY;
    /**
     * Package-private, so code outside the package reads it through getGrainAmount; fromRaw sets
     * it from the "grainAmount" key.
     */
    float grainAmount;

    public float getGrainAmount() {
        return grainAmount;
    }

    /**
     * Entry i holds i for 0 to 255, so a lookup returns every channel value unchanged; each call
     * makes a new array that the caller may fill.
     */
    static int[] identityCurve() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = i;
        }
        return table;
    }

    /**
     * Reads a preset from a raw text resource: one "key value" line per field, named as the
     * field; a curve is its control points, "x,y x,y ...". Absent keys keep the neutral value.
     */
    public static LightFilter fromRaw(Context context, int resId) {
        LightFilter filter = new LightFilter();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resId), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits at the first run of whitespace only, so "redCurve 0,0 128,150 255,255"
                // gives the key and the whole point list. Blank lines and lines with a key but no
                // value give one part and are skipped, as are lines whose key starts with '#'.
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2 && !parts[0].startsWith("#")) {
                    filter.set(parts[0], parts[1].trim());
                }
            }
        } catch (IOException e) {
            // Only read errors are wrapped here; a NumberFormatException or the unknown-key
            // exception from set passes through unchanged.
            throw new IllegalStateException("Unreadable filter preset " + resId, e);
        }
        return filter;
    }

    /**
     * Each space-separated token must be "x,y" with two integers, or parsing fails; "0,0 255,255"
     * gives two points. The table handed to LightFilterHelper.buildCurveTable starts as the
     * identity.
     */
    private static int[] curve(String value) {
        String[] pairs = value.split("\\s+");
        CurvePoint[] points = new CurvePoint[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",");
            points[i] = new CurvePoint(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        }
        int[] table = identityCurve();
        LightFilterHelper.buildCurveTable(points, table);
        return table;
    }

    private void set(String key, String value) {
        switch (key) {
            case "plasmaType": plasmaType = Integer.parseInt(value); break;
            // Parses hex with every '#' removed, going through a long so that eight-digit values
            // above Integer.MAX_VALUE, such as "#FF336699", still parse; the cast keeps the low 32
            // bits as an ARGB int. A six-digit "#336699" gives 0x00336699, whose alpha is 0.
            case "plasmaColor": plasmaColor = (int) Long.parseLong(value.replace("#", ""), 16); break;
            case "plasmaScale": plasmaScale = Float.parseFloat(value); break;
            case "plasmaIntensity": plasmaIntensity = Float.parseFloat(value); break;
            case "plasmaBlendMode": plasmaBlendMode = Integer.parseInt(value); break;
            case "plasmaOpacity": plasmaOpacity = Float.parseFloat(value); break;
            case "plasmaAngle": plasmaAngle = Float.parseFloat(value); break;
            case "plasmaSeed": plasmaSeed = Integer.parseInt(value); break;
            case "compositeCurve": compositeCurve = curve(value); break;
            case "redCurve": redCurve = curve(value); break;
            case "greenCurve": greenCurve = curve(value); break;
            case "blueCurve": blueCurve = curve(value); break;
            case "brightness": brightness = Integer.parseInt(value); break;
            case "contrast": contrast = Integer.parseInt(value); break;
            case "hue": hue = Integer.parseInt(value); break;
            case "saturation": saturation = Float.parseFloat(value); break;
            case "exposure": exposure = Float.parseFloat(value); break;
            case "highlights": highlights = Float.parseFloat(value); break;
            case "shadows": shadows = Float.parseFloat(value); break;
            case "temperature": temperature = Float.parseFloat(value); break;
            case "tintColor": tintColor = (int) Long.parseLong(value.replace("#", ""), 16); break;
            case "vignetteAmount": vignetteAmount = Float.parseFloat(value); break;
            case "vignetteRadius": vignetteRadius = Float.parseFloat(value); break;
            case "vignetteFeather": vignetteFeather = Float.parseFloat(value); break;
            case "offsetX": offsetX = Integer.parseInt(value); break;
            case "offsetY": offsetY = Integer.parseInt(value); break;
            case "grainAmount": grainAmount = Float.parseFloat(value); break;
            // A misspelled key fails the whole load instead of being skipped.
            default: throw new IllegalArgumentException("Unknown filter key " + key);
        }
    }
}
