/*
 * Holds shared constants, one process-wide string set and read through static accessors, and
 * percentage formatting helpers: calculateRate turns a count over a total into a percent string
 * with at most two decimals, and calculateLastRate returns 100 minus earlier rates so a set of
 * shares adds up to exactly 100%.
 */
package com.dorroria;

import java.math.BigDecimal;

public class Constants {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_COUNT =2;

    /**
     * Values for the list fragments' accessType; a response received with PULL_DOWN_TYPE clears
     * the list before adding items.
     */
    public static final int PULL_UP_TYPE = 5;
    public static final int PULL_DOWN_TYPE = 6;
    public static final int NOT_PULL_TYPE = 3;
    private static String params; //全局参数
    public static String getParams(){
        return params;
    }
    public static void setParams(String param){
        params=param;
    }

    //计算比率
    public static String calculateRate(int value,int total){
        String result;
        // A zero total or a value above the total gives an empty string, except 0 of 0, which
        // gives "0%".
        if(total==0 || value>total)
            result=(value==0 && total==0) ? "0%" : "";
        else if(value==0 || value==total){
            result=value/total*100+"%";
        }else{
            // E.g. 1 of 4 gives 25.0 and prints "25%", 1 of 8 gives 12.5 and stays "12.5%", 1 of 3
            // gives 33.333332 and rounds half-up to "33.33%".
            float rate=(float)value/(float)total*100;
            String temp=String.valueOf(rate);
            String decimals=temp.substring(temp.indexOf(".")+1,temp.length());
            if(decimals.length()==1 && decimals.equals("0")){
                result=Math.round(rate)+"%";
            }else if(decimals.length()>2){
                BigDecimal bd = new BigDecimal(rate).setScale(2, BigDecimal.ROUND_HALF_UP);
                result=bd.doubleValue()+"%";
            }else{
                result=rate+"%";
            }
        }
        return result;
    }


    //计算最后一位比率
    public static String calculateLastRate(String[] array,int total){
        String result = "";
        double all=100;
        if(total==0)
            result="0%";
        else{
            for(String s:array){
                // An empty entry, as calculateRate returns for invalid input, makes the whole
                // result empty; every other entry must hold a number followed by '%'.
                if(s.equals("")){
                    all=-1;
                    break;
                }else{
                    Double part=Double.parseDouble(s.substring(0,s.indexOf("%")));
                    all-=part;
                }

            }
            if(all==-1)
                return "";
            String temp=String.valueOf(all);
            String decimals=temp.substring(temp.indexOf(".")+1,temp.length());
            if(decimals.length()==1 && decimals.equals("0")){
                result=Math.round(all)+"%";
            }else if(decimals.length()>2){
                BigDecimal bd = new BigDecimal(all).setScale(2, BigDecimal.ROUND_HALF_UP);
                result=bd.doubleValue()+"%";
            }else{
                result=all+"%";
            }

        }
        return result;
    }
}
