/*
 * Builds a fixed array of thirty EchoSeekResult entries from literal values, the same on every
 * call. Only the first four get user info: the same user in each, with ten upvotes and a distance
 * of 12930000. The other twenty-six keep null user info and a distance of zero, which the adapters
 * log and skip.
 */
package com.daltedex.andes.echoseeking;

import com.daltedex.andes.model.calllog.UserInfo;

public class MockedEchoHttpInterface {

    /**
     * Returns a new array on each call, so changes to its entries never carry into the next call.
     */
    public static EchoSeekResult[] mockedEchoSeekingByLocation(double latitude, double longitude, int request_seq_id) {
        EchoSeekResult[] resultList = new EchoSeekResult[30];
        for (int i = 0; i < resultList.length; i++) {
            // Every slot starts non-null, so the field assignments below never hit a null element;
            // slots 4 through 29 stay as created here.
            resultList[i] = new EchoSeekResult(null, 0);
        }

        resultList[0].userInfo = new UserInfo(
                "10000000000000000001",
                "lulu",
                "+8600000000000",
                "netfile-http://cdn.example/head/0000000000000000000_0000000000.png",
                "female",
                "aquarius",
                new String[]{"hello lulu", "hello kity"}, 10, null
                );
        // In meters; the adapters' distance text rounds this up to 12930100 and shows 12930 in
        // kilometer format.
        resultList[0].distance = 12930000;

        resultList[1].userInfo = new UserInfo(
                "10000000000000000001",
                "lulu",
                "+8600000000000",
                "netfile-http://cdn.example/head/0000000000000000000_0000000000.png",
                "female",
                "aquarius",
                new String[]{"hello lulu", "hello kity"}, 10, null
        );
        resultList[1].distance = 12930000;

        resultList[2].userInfo = new UserInfo(
                "10000000000000000001",
                "lulu",
                "+8600000000000",
                "netfile-http://cdn.example/head/0000000000000000000_0000000000.png",
                "female",
                "aquarius",
                new String[]{"hello lulu", "hello kity"}, 10, null
        );
        resultList[2].distance = 12930000;

        resultList[3].userInfo = new UserInfo(
                "10000000000000000001",
                "lulu",
                "+8600000000000",
                "netfile-http://cdn.example/head/0000000000000000000_0000000000.png",
                "female",
                "aquarius",
                new String[]{"hello lulu", "hello kity"}, 10, null
        );
        resultList[3].distance = 12930000;
        return resultList;
    }
}
