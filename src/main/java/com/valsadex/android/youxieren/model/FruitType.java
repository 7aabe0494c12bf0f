package com.valsadex.android.youxieren.model;

/**
 * 水果分类
 */
public class FruitType {
}
