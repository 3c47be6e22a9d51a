/*
 * Builds a "parameter = ..." string for logging from any object. For an AppCalculationDataRequest
 * marked for S3 storage, it formats the object returned by copy(), with the calculation data cut
 * to at most 1024000 UTF-8 bytes. The request that was passed in is left untouched. Every other
 * object is formatted with its own toString. Checked encoding and clone exceptions are rethrown
 * without being declared.
 */
package com.rallalin.meme.library4cloud.common.util;

import com.rallalin.meme.library4cloud.request.AppCalculationDataRequest;

import java.io.UnsupportedEncodingException;

public final class ParameterFormatter{

    public static String format(Object parameter){
        try {
            if(parameter == null){
                return "parameter = null";
            }else if (parameter instanceof AppCalculationDataRequest) {
                AppCalculationDataRequest req = (AppCalculationDataRequest) parameter;
                if(req.isS3Storage()){
                    String calcstr = null;
                    if(req.getCalculationData() != null) {
                        byte[] bytes = req.getCalculationData().getBytes("UTF-8");
                        // Example: a 2,000,000-byte payload keeps only its first 1024000 bytes; a
                        // multi-byte character split at the cut decodes as a replacement
                        // character.
                        if (bytes.length > 1024000) {
                            calcstr = new String(bytes, 0, 1024000, "UTF-8");
                        } else {
                            calcstr = req.getCalculationData();
                        }
                    }
                    // The shortened text is set on the object returned by copy(), not on req.
                    AppCalculationDataRequest r = (AppCalculationDataRequest)req.copy();
                    r.setCalculationData(calcstr);
                    return String.format("parameter = %s", r.toString());
                }else{
                    return String.format("parameter = %s", parameter.toString());
                }
            }
            return String.format("parameter = %s", parameter.toString());
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        } catch (CloneNotSupportedException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the inferred type lets a checked exception escape; the method
        // never returns, and its return type only lets callers write throw.
        throw (T) thrown;
    }
}
