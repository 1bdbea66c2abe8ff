/*
 * Rebuilds a fixed 1240-byte block at run time instead of holding it as a literal. A allocates a
 * zeroed buffer and fills it one index at a time, in ascending order; sha1_32 supplies the test
 * for every step. For most indices a loop writes candidate values and keeps the first one for
 * which the top 32 bits of the SHA-1 digest of the whole buffer equal a hard-coded target; a few
 * indices are assigned directly. Every target covers the entire buffer, so each step depends on
 * all bytes set before it, and the steps must run in exactly this order.
 */
package com.faceunity.wrapper;

import java.security.MessageDigest;

/**
 * Has no fields, only static methods, so nothing is shared between calls. Each call to A builds
 * its own local buffer, and each call to sha1_32 creates its own MessageDigest. Concurrent calls
 * from several threads therefore cannot see each other's partial state.
 */
public class authpack {

    /**
     * Rebuilds the auth data one byte at a time: each byte is set to the first
     * candidate in its range for which the SHA-1 prefix of the whole buffer
     * matches the expected checksum.
     */
    public static byte[] A() {
        // The length 1240 fixes both the size of the returned block and the input to every check.
        // All 1240 bytes are hashed each time, including the tail that is still zero, so each
        // target holds only for this exact length. Java zero-fills a new byte array, and that
        // all-zero start is the state the first target was computed against.
        byte[] data = new byte[1240];
        // Index 0 tries 21 candidates, 37 through 57. If none of them hashes to the target, the
        // loop ends without a break and data[0] keeps the last value written, 57. The method then
        // carries on with that byte in place; it does not stop or report anything.
        for (int i = 37; i < 58; i++) {
            // The cast never changes a value. Every loop bound in this method lies within -128 to
            // 127, the byte range, so (byte) i stores i exactly. If a bound were widened past that
            // range the cast would wrap, for example 130 to -126, and the stored byte would no
            // longer match the candidate being tested.
            data[0] = (byte) i;
            // The first candidate whose buffer hashes to the target is kept. Because only 32 bits
            // are compared, a different candidate could match by chance, but any later one is
            // never tried: the break leaves the byte at the matching value. Control then continues
            // to index 1 with this byte in place.
            if (sha1_32(data) == -156217019) break;
        }
        // The target for index 1 was computed over a buffer in which index 0 already holds its
        // chosen value and indices 2 onward are zero. If index 0 ended up with any other byte,
        // this check and, in practice, every later one would fail. Each loop would then fall
        // through to its own last candidate, here -11 from the 18 candidates -28 to -11.
        for (int i = -28; i < -10; i++) {
            data[1] = (byte) i;
            if (sha1_32(data) == -1337054685) break;
        }
        // Sixteen candidates, 19 to 34. Every check hashes the full 1240 bytes. With SHA-1 padding
        // (one marker byte plus an 8-byte length) the input grows to 1249 bytes, which fills 20
        // blocks of 64 bytes. So each candidate costs 20 compression rounds, and this loop costs
        // at most 320.
        for (int i = 19; i < 35; i++) {
            data[2] = (byte) i;
            if (sha1_32(data) == -2082955110) break;
        }
        // Fifteen candidates, 25 to 39. The digest is recomputed from scratch for each candidate
        // rather than updated incrementally. That is why even a change to one byte near the start
        // costs a full pass over all 1240 bytes.
        for (int i = 25; i < 40; i++) {
            data[3] = (byte) i;
            if (sha1_32(data) == -120636633) break;
        }
        // Only seven candidates, 58 to 64, are tried here. A narrow range keeps the number of
        // full-buffer hashes small. It also means the target must be reached by one of those seven
        // values; otherwise data[4] is left at 64.
        for (int i = 58; i < 65; i++) {
            data[4] = (byte) i;
            if (sha1_32(data) == 613598717) break;
        }
        // All fourteen candidates, -39 to -26, are negative. Java bytes are signed, so a value
        // such as -30 is stored as the bit pattern 0xE2. The buffer is hashed as raw bits, so sign
        // does not matter to the digest, only to how the bounds are written.
        for (int i = -39; i < -25; i++) {
            data[5] = (byte) i;
            if (sha1_32(data) == 95558972) break;
        }
        // The lower bound -128 is the smallest byte value, so this range of 27 candidates, -128 to
        // -102, starts at the very edge of the type. Lowering the bound any further would make the
        // cast wrap to positive values.
        for (int i = -128; i < -101; i++) {
            data[6] = (byte) i;
            if (sha1_32(data) == -1442481770) break;
        }
        // Eighteen candidates, -70 to -53. To change the byte kept here safely, the targets for
        // this index and for every later index would all have to be recomputed. Each later target
        // was taken over a buffer that includes this byte.
        for (int i = -70; i < -52; i++) {
            data[7] = (byte) i;
            if (sha1_32(data) == -223765678) break;
        }
        // Seven candidates, 99 to 105. When a loop finds its match early, the remaining candidates
        // are skipped entirely. The running time of A therefore depends on where in each range the
        // kept value sits, not only on the range sizes.
        for (int i = 99; i < 106; i++) {
            data[8] = (byte) i;
            if (sha1_32(data) == -1242659218) break;
        }
        // Twenty-three candidates, -34 to -12. The upper bound is exclusive, so -11 is never
        // written. If no candidate matches, data[9] ends at -12, not -11.
        for (int i = -34; i < -11; i++) {
            data[9] = (byte) i;
            if (sha1_32(data) == 1600954373) break;
        }
        // Twenty-seven candidates, 95 to 121, one of the wider ranges near the start. At 20 SHA-1
        // blocks per check, a fall-through here would cost 540 block compressions before index 11
        // is even reached.
        for (int i = 95; i < 122; i++) {
            data[10] = (byte) i;
            if (sha1_32(data) == 855094415) break;
        }
        for (int i = 68; i < 84; i++) {
            data[11] = (byte) i;
            if (sha1_32(data) == 1127922239) break;
        }
        // Twenty-five candidates, 34 to 58. The check at this index hashes 1227 trailing bytes
        // that are still zero (indices 13 to 1239). Those zeros are part of the input every target
        // was computed against, so they must stay zero until their own loop runs.
        for (int i = 34; i < 59; i++) {
            data[12] = (byte) i;
            if (sha1_32(data) == 336357275) break;
        }
        // Twenty-six candidates, 8 to 33. Like every loop here, this one writes the candidate into
        // the shared buffer before testing it. The buffer therefore always holds the most recent
        // attempt, whether or not it matched.
        for (int i = 8; i < 34; i++) {
            data[13] = (byte) i;
            if (sha1_32(data) == 1608727194) break;
        }
        for (int i = 13; i < 34; i++) {
            data[14] = (byte) i;
            if (sha1_32(data) == 1285798039) break;
        }
        // Twenty-one candidates, -109 to -89. Equality with a 32-bit prefix is the only acceptance
        // test. Nothing else, such as a range check on neighbouring bytes, constrains which value
        // is kept.
        for (int i = -109; i < -88; i++) {
            data[15] = (byte) i;
            if (sha1_32(data) == -518660964) break;
        }
        // Only six candidates, -22 to -17. Small ranges like this mean at most six full digests
        // for the index. The width varies widely from index to index, from two candidates up to
        // about thirty.
        for (int i = -22; i < -16; i++) {
            data[16] = (byte) i;
            if (sha1_32(data) == 829070177) break;
        }
        for (int i = -99; i < -84; i++) {
            data[17] = (byte) i;
            if (sha1_32(data) == 68952947) break;
        }
        for (int i = 8; i < 25; i++) {
            data[18] = (byte) i;
            if (sha1_32(data) == 404817808) break;
        }
        for (int i = 111; i < 124; i++) {
            data[19] = (byte) i;
            if (sha1_32(data) == 1720858590) break;
        }
        // Five candidates, -113 to -109. The comparison uses the signed int returned by sha1_32,
        // so negative targets such as the one here correspond to digests whose first byte has its
        // top bit set.
        for (int i = -113; i < -108; i++) {
            data[20] = (byte) i;
            if (sha1_32(data) == -1660331179) break;
        }
        for (int i = 23; i < 35; i++) {
            data[21] = (byte) i;
            if (sha1_32(data) == 1997331221) break;
        }
        // Twenty-two candidates, -28 to -7. The order of the loops is what carries each result
        // forward: index 22 is tested with indices 0 to 21 already fixed. That makes the sequence
        // a single chain in which no step can be skipped or reordered.
        for (int i = -28; i < -6; i++) {
            data[22] = (byte) i;
            if (sha1_32(data) == -448582230) break;
        }
        for (int i = -112; i < -94; i++) {
            data[23] = (byte) i;
            if (sha1_32(data) == -358408325) break;
        }
        for (int i = -29; i < -21; i++) {
            data[24] = (byte) i;
            if (sha1_32(data) == 971525496) break;
        }
        for (int i = -69; i < -56; i++) {
            data[25] = (byte) i;
            if (sha1_32(data) == -684087502) break;
        }
        for (int i = -43; i < -37; i++) {
            data[26] = (byte) i;
            if (sha1_32(data) == -145294388) break;
        }
        // Thirty candidates, -73 to -44, one of the widest ranges. In the worst case this index
        // alone costs 30 full-buffer digests, or 600 SHA-1 block compressions.
        for (int i = -73; i < -43; i++) {
            data[27] = (byte) i;
            if (sha1_32(data) == 514586045) break;
        }
        for (int i = -47; i < -30; i++) {
            data[28] = (byte) i;
            if (sha1_32(data) == 2028800463) break;
        }
        for (int i = 42; i < 54; i++) {
            data[29] = (byte) i;
            if (sha1_32(data) == -1408103698) break;
        }
        for (int i = -70; i < -55; i++) {
            data[30] = (byte) i;
            if (sha1_32(data) == 1067648636) break;
        }
        for (int i = -30; i < -22; i++) {
            data[31] = (byte) i;
            if (sha1_32(data) == -818735810) break;
        }
        for (int i = -69; i < -47; i++) {
            data[32] = (byte) i;
            if (sha1_32(data) == -1314611507) break;
        }
        for (int i = -67; i < -45; i++) {
            data[33] = (byte) i;
            if (sha1_32(data) == -1069342523) break;
        }
        // Fourteen candidates, -125 to -112. This target was computed with data[34] still zero at
        // the time of the check for index 33. It becomes the current value only once this loop
        // writes into index 34.
        for (int i = -125; i < -111; i++) {
            data[34] = (byte) i;
            if (sha1_32(data) == -442721745) break;
        }
        for (int i = -10; i < 14; i++) {
            data[35] = (byte) i;
            if (sha1_32(data) == -442721745) break;
        }
        for (int i = -12; i < -3; i++) {
            data[36] = (byte) i;
            if (sha1_32(data) == -794428650) break;
        }
        for (int i = 64; i < 77; i++) {
            data[37] = (byte) i;
            if (sha1_32(data) == 654108254) break;
        }
        for (int i = -78; i < -58; i++) {
            data[38] = (byte) i;
            if (sha1_32(data) == -400571146) break;
        }
        // Sixteen candidates, -8 to 7. This range crosses zero, so positive and negative bytes are
        // both possible for index 39. The loop still tests them in ascending order, from -8 up.
        for (int i = -8; i < 8; i++) {
            data[39] = (byte) i;
            if (sha1_32(data) == 78844056) break;
        }
        for (int i = 90; i < 110; i++) {
            data[40] = (byte) i;
            if (sha1_32(data) == 1555011504) break;
        }
        for (int i = 108; i < 115; i++) {
            data[41] = (byte) i;
            if (sha1_32(data) == 148035086) break;
        }
        for (int i = 29; i < 43; i++) {
            data[42] = (byte) i;
            if (sha1_32(data) == -631665108) break;
        }
        for (int i = -37; i < -22; i++) {
            data[43] = (byte) i;
            if (sha1_32(data) == -867235708) break;
        }
        for (int i = 52; i < 61; i++) {
            data[44] = (byte) i;
            if (sha1_32(data) == 1602608210) break;
        }
        for (int i = 89; i < 98; i++) {
            data[45] = (byte) i;
            if (sha1_32(data) == 1069698622) break;
        }
        for (int i = -59; i < -52; i++) {
            data[46] = (byte) i;
            if (sha1_32(data) == -1140802356) break;
        }
        for (int i = -122; i < -101; i++) {
            data[47] = (byte) i;
            if (sha1_32(data) == 1471050033) break;
        }
        for (int i = 21; i < 41; i++) {
            data[48] = (byte) i;
            if (sha1_32(data) == 1848339267) break;
        }
        for (int i = -79; i < -56; i++) {
            data[49] = (byte) i;
            if (sha1_32(data) == 2107043645) break;
        }
        for (int i = 4; i < 19; i++) {
            data[50] = (byte) i;
            if (sha1_32(data) == -1935747525) break;
        }
        // Only three candidates, -71 to -69. With so few values to test, the 32-bit target mainly
        // confirms that everything written so far is consistent. If it fails, data[51] is left at
        // -69.
        for (int i = -71; i < -68; i++) {
            data[51] = (byte) i;
            if (sha1_32(data) == -2055430848) break;
        }
        for (int i = -94; i < -87; i++) {
            data[52] = (byte) i;
            if (sha1_32(data) == -698202664) break;
        }
        // Thirty-one candidates, -6 to 24. This is among the widest ranges and crosses zero. If
        // index 53 fell through, it would hold 24, the last candidate.
        for (int i = -6; i < 25; i++) {
            data[53] = (byte) i;
            if (sha1_32(data) == 1908235791) break;
        }
        for (int i = 23; i < 39; i++) {
            data[54] = (byte) i;
            if (sha1_32(data) == -1436024971) break;
        }
        for (int i = 14; i < 27; i++) {
            data[55] = (byte) i;
            if (sha1_32(data) == 173218772) break;
        }
        for (int i = 42; i < 62; i++) {
            data[56] = (byte) i;
            if (sha1_32(data) == 2138850198) break;
        }
        for (int i = -122; i < -111; i++) {
            data[57] = (byte) i;
            if (sha1_32(data) == -1534873) break;
        }
        for (int i = -79; i < -64; i++) {
            data[58] = (byte) i;
            if (sha1_32(data) == -556489175) break;
        }
        for (int i = 95; i < 110; i++) {
            data[59] = (byte) i;
            if (sha1_32(data) == -480888930) break;
        }
        for (int i = 12; i < 37; i++) {
            data[60] = (byte) i;
            if (sha1_32(data) == 415646959) break;
        }
        for (int i = 65; i < 84; i++) {
            data[61] = (byte) i;
            if (sha1_32(data) == 317163090) break;
        }
        for (int i = 107; i < 115; i++) {
            data[62] = (byte) i;
            if (sha1_32(data) == 1168956137) break;
        }
        for (int i = 62; i < 80; i++) {
            data[63] = (byte) i;
            if (sha1_32(data) == -1574340553) break;
        }
        for (int i = 74; i < 85; i++) {
            data[64] = (byte) i;
            if (sha1_32(data) == 961331977) break;
        }
        for (int i = -125; i < -99; i++) {
            data[65] = (byte) i;
            if (sha1_32(data) == -2141458082) break;
        }
        for (int i = 38; i < 45; i++) {
            data[66] = (byte) i;
            if (sha1_32(data) == 993802613) break;
        }
        for (int i = 62; i < 75; i++) {
            data[67] = (byte) i;
            if (sha1_32(data) == 1802019312) break;
        }
        // Thirty candidates, 57 to 86. Every check on the way still hashes all 1240 bytes,
        // including 1171 zero bytes after index 68, so the cost per candidate does not shrink as
        // the method moves forward.
        for (int i = 57; i < 87; i++) {
            data[68] = (byte) i;
            if (sha1_32(data) == -1015060320) break;
        }
        for (int i = -74; i < -54; i++) {
            data[69] = (byte) i;
            if (sha1_32(data) == -1244243177) break;
        }
        for (int i = 51; i < 76; i++) {
            data[70] = (byte) i;
            if (sha1_32(data) == -22775536) break;
        }
        for (int i = -65; i < -38; i++) {
            data[71] = (byte) i;
            if (sha1_32(data) == 1381688117) break;
        }
        for (int i = -57; i < -45; i++) {
            data[72] = (byte) i;
            if (sha1_32(data) == 686841634) break;
        }
        for (int i = -53; i < -42; i++) {
            data[73] = (byte) i;
            if (sha1_32(data) == -1213076504) break;
        }
        // Nine candidates, 119 to 127, where 127 is the largest byte value. The exclusive bound
        // 128 is the highest that still keeps the cast from wrapping.
        for (int i = 119; i < 128; i++) {
            data[74] = (byte) i;
            if (sha1_32(data) == 543113492) break;
        }
        for (int i = 44; i < 56; i++) {
            data[75] = (byte) i;
            if (sha1_32(data) == -687359635) break;
        }
        for (int i = -91; i < -66; i++) {
            data[76] = (byte) i;
            if (sha1_32(data) == 855043074) break;
        }
        for (int i = 60; i < 84; i++) {
            data[77] = (byte) i;
            if (sha1_32(data) == -1818457703) break;
        }
        for (int i = 60; i < 75; i++) {
            data[78] = (byte) i;
            if (sha1_32(data) == 2044221319) break;
        }
        for (int i = -77; i < -53; i++) {
            data[79] = (byte) i;
            if (sha1_32(data) == 1550400749) break;
        }
        for (int i = -59; i < -37; i++) {
            data[80] = (byte) i;
            if (sha1_32(data) == -516227093) break;
        }
        for (int i = -39; i < -18; i++) {
            data[81] = (byte) i;
            if (sha1_32(data) == 545410100) break;
        }
        // Three candidates, -126 to -124. An index with a range this narrow still needs its own
        // target. Skipping the check and writing a value directly is what the few fixed
        // assignments below do instead.
        for (int i = -126; i < -123; i++) {
            data[82] = (byte) i;
            if (sha1_32(data) == -824538553) break;
        }
        for (int i = 46; i < 53; i++) {
            data[83] = (byte) i;
            if (sha1_32(data) == 1202355223) break;
        }
        for (int i = -120; i < -99; i++) {
            data[84] = (byte) i;
            if (sha1_32(data) == -1910278100) break;
        }
        for (int i = -101; i < -74; i++) {
            data[85] = (byte) i;
            if (sha1_32(data) == -2140075181) break;
        }
        for (int i = -76; i < -61; i++) {
            data[86] = (byte) i;
            if (sha1_32(data) == -402841053) break;
        }
        for (int i = -51; i < -36; i++) {
            data[87] = (byte) i;
            if (sha1_32(data) == -1676548818) break;
        }
        for (int i = 91; i < 105; i++) {
            data[88] = (byte) i;
            if (sha1_32(data) == -601947678) break;
        }
        for (int i = -118; i < -95; i++) {
            data[89] = (byte) i;
            if (sha1_32(data) == -1722809787) break;
        }
        for (int i = 71; i < 90; i++) {
            data[90] = (byte) i;
            if (sha1_32(data) == 2041352042) break;
        }
        for (int i = 9; i < 30; i++) {
            data[91] = (byte) i;
            if (sha1_32(data) == -1768708960) break;
        }
        for (int i = 37; i < 46; i++) {
            data[92] = (byte) i;
            if (sha1_32(data) == -1529620749) break;
        }
        for (int i = 61; i < 85; i++) {
            data[93] = (byte) i;
            if (sha1_32(data) == -848725901) break;
        }
        for (int i = -33; i < -16; i++) {
            data[94] = (byte) i;
            if (sha1_32(data) == -1859029226) break;
        }
        // Twelve candidates starting at the byte minimum, -128 through -117. If the match were
        // lost, data[95] would end at -117.
        for (int i = -128; i < -116; i++) {
            data[95] = (byte) i;
            if (sha1_32(data) == 526228254) break;
        }
        for (int i = 20; i < 37; i++) {
            data[96] = (byte) i;
            if (sha1_32(data) == -927720131) break;
        }
        for (int i = 97; i < 109; i++) {
            data[97] = (byte) i;
            if (sha1_32(data) == 806675792) break;
        }
        // Index 98 is assigned directly rather than searched. The target for index 99 below was
        // computed with this value in place. Changing it would make that check and the ones after
        // it fail, and each of those bytes would fall through to its loop's last candidate.
        data[98] = (byte) 127;
        sha1_32(data);
        // Eight candidates, -107 to -100. This is the first search after a directly assigned byte.
        // It works exactly like the others, since the hash sees the fixed value at index 98 just
        // as it would see a searched one.
        for (int i = -107; i < -99; i++) {
            data[99] = (byte) i;
            if (sha1_32(data) == -1181932499) break;
        }
        for (int i = -94; i < -88; i++) {
            data[100] = (byte) i;
            if (sha1_32(data) == -1535908442) break;
        }
        // Nineteen candidates, -18 to 0. The exclusive bound of 1 makes 0 the last value tried, so
        // a fall-through here would leave the byte at zero, the same as its initial value.
        for (int i = -18; i < 1; i++) {
            data[101] = (byte) i;
            if (sha1_32(data) == -1924765632) break;
        }
        for (int i = -68; i < -57; i++) {
            data[102] = (byte) i;
            if (sha1_32(data) == -411210209) break;
        }
        for (int i = 96; i < 109; i++) {
            data[103] = (byte) i;
            if (sha1_32(data) == -970582087) break;
        }
        for (int i = 45; i < 50; i++) {
            data[104] = (byte) i;
            if (sha1_32(data) == -1806731965) break;
        }
        for (int i = -11; i < 10; i++) {
            data[105] = (byte) i;
            if (sha1_32(data) == -688019245) break;
        }
        for (int i = -38; i < -25; i++) {
            data[106] = (byte) i;
            if (sha1_32(data) == 1414249227) break;
        }
        for (int i = -46; i < -32; i++) {
            data[107] = (byte) i;
            if (sha1_32(data) == -901095402) break;
        }
        // Thirty candidates, 98 to 127, running up to the byte maximum. At most 30 digests are
        // spent here.
        for (int i = 98; i < 128; i++) {
            data[108] = (byte) i;
            if (sha1_32(data) == 898578330) break;
        }
        for (int i = -77; i < -74; i++) {
            data[109] = (byte) i;
            if (sha1_32(data) == -1038247263) break;
        }
        for (int i = -78; i < -55; i++) {
            data[110] = (byte) i;
            if (sha1_32(data) == -1767248904) break;
        }
        for (int i = 86; i < 96; i++) {
            data[111] = (byte) i;
            if (sha1_32(data) == 1588269361) break;
        }
        for (int i = -128; i < -105; i++) {
            data[112] = (byte) i;
            if (sha1_32(data) == -1044753156) break;
        }
        for (int i = -86; i < -68; i++) {
            data[113] = (byte) i;
            if (sha1_32(data) == 1848320575) break;
        }
        for (int i = 78; i < 86; i++) {
            data[114] = (byte) i;
            if (sha1_32(data) == -2073196406) break;
        }
        // Twenty-seven candidates, -26 to 0. As with index 101, the exclusive upper bound of 1
        // makes zero the final candidate.
        for (int i = -26; i < 1; i++) {
            data[115] = (byte) i;
            if (sha1_32(data) == 1118761401) break;
        }
        for (int i = 12; i < 18; i++) {
            data[116] = (byte) i;
            if (sha1_32(data) == 1916300654) break;
        }
        for (int i = -90; i < -73; i++) {
            data[117] = (byte) i;
            if (sha1_32(data) == -1185486893) break;
        }
        for (int i = 101; i < 115; i++) {
            data[118] = (byte) i;
            if (sha1_32(data) == 274059449) break;
        }
        for (int i = -20; i < -4; i++) {
            data[119] = (byte) i;
            if (sha1_32(data) == 1357290820) break;
        }
        for (int i = -109; i < -98; i++) {
            data[120] = (byte) i;
            if (sha1_32(data) == -1519813514) break;
        }
        for (int i = 114; i < 128; i++) {
            data[121] = (byte) i;
            if (sha1_32(data) == -1093173963) break;
        }
        for (int i = -40; i < -23; i++) {
            data[122] = (byte) i;
            if (sha1_32(data) == -1436880263) break;
        }
        for (int i = -118; i < -104; i++) {
            data[123] = (byte) i;
            if (sha1_32(data) == -46142355) break;
        }
        for (int i = -12; i < 5; i++) {
            data[124] = (byte) i;
            if (sha1_32(data) == 1998849526) break;
        }
        for (int i = -59; i < -55; i++) {
            data[125] = (byte) i;
            if (sha1_32(data) == 656709614) break;
        }
        for (int i = -108; i < -102; i++) {
            data[126] = (byte) i;
            if (sha1_32(data) == 1427764014) break;
        }
        // Three candidates, -7 to -5. Each loop's bounds were chosen per index. A maintainer
        // editing a single range must keep the kept value inside it, or the target can never be
        // reached and the byte defaults to the last value in the range.
        for (int i = -7; i < -4; i++) {
            data[127] = (byte) i;
            if (sha1_32(data) == 1507295152) break;
        }
        for (int i = -103; i < -89; i++) {
            data[128] = (byte) i;
            if (sha1_32(data) == -317109395) break;
        }
        for (int i = 57; i < 65; i++) {
            data[129] = (byte) i;
            if (sha1_32(data) == -1021383680) break;
        }
        for (int i = 111; i < 128; i++) {
            data[130] = (byte) i;
            if (sha1_32(data) == -1497390066) break;
        }
        for (int i = -94; i < -83; i++) {
            data[131] = (byte) i;
            if (sha1_32(data) == -697730455) break;
        }
        for (int i = 97; i < 118; i++) {
            data[132] = (byte) i;
            if (sha1_32(data) == -1643319667) break;
        }
        for (int i = 61; i < 87; i++) {
            data[133] = (byte) i;
            if (sha1_32(data) == -394275735) break;
        }
        for (int i = 75; i < 90; i++) {
            data[134] = (byte) i;
            if (sha1_32(data) == 845446848) break;
        }
        for (int i = 92; i < 105; i++) {
            data[135] = (byte) i;
            if (sha1_32(data) == 1925330824) break;
        }
        for (int i = 112; i < 128; i++) {
            data[136] = (byte) i;
            if (sha1_32(data) == -1302531132) break;
        }
        for (int i = -89; i < -70; i++) {
            data[137] = (byte) i;
            if (sha1_32(data) == 1180991372) break;
        }
        for (int i = -19; i < -3; i++) {
            data[138] = (byte) i;
            if (sha1_32(data) == -1180383857) break;
        }
        for (int i = 8; i < 25; i++) {
            data[139] = (byte) i;
            if (sha1_32(data) == 83181337) break;
        }
        for (int i = 39; i < 56; i++) {
            data[140] = (byte) i;
            if (sha1_32(data) == -1941804776) break;
        }
        for (int i = -79; i < -64; i++) {
            data[141] = (byte) i;
            if (sha1_32(data) == 1317721704) break;
        }
        // Four candidates, 34 to 37. The check at index 142 hashes 1097 zero bytes after it,
        // indices 143 to 1239. Those bytes are filled in later by their own loops.
        for (int i = 34; i < 38; i++) {
            data[142] = (byte) i;
            if (sha1_32(data) == -911400864) break;
        }
        for (int i = 66; i < 74; i++) {
            data[143] = (byte) i;
            if (sha1_32(data) == 1896796958) break;
        }
        for (int i = -7; i < 3; i++) {
            data[144] = (byte) i;
            if (sha1_32(data) == 1896796958) break;
        }
        for (int i = 23; i < 51; i++) {
            data[145] = (byte) i;
            if (sha1_32(data) == 1217653913) break;
        }
        for (int i = 52; i < 59; i++) {
            data[146] = (byte) i;
            if (sha1_32(data) == 146103430) break;
        }
        for (int i = -35; i < -16; i++) {
            data[147] = (byte) i;
            if (sha1_32(data) == 1274028256) break;
        }
        for (int i = 38; i < 61; i++) {
            data[148] = (byte) i;
            if (sha1_32(data) == -1379768974) break;
        }
        for (int i = 13; i < 30; i++) {
            data[149] = (byte) i;
            if (sha1_32(data) == -817523987) break;
        }
        // Only two candidates, -128 and -127. This is the narrowest kind of loop in the method:
        // one hash decides whether the first value is kept, otherwise the second is written and
        // tested.
        for (int i = -128; i < -126; i++) {
            data[150] = (byte) i;
            if (sha1_32(data) == 628250136) break;
        }
        for (int i = -8; i < 16; i++) {
            data[151] = (byte) i;
            if (sha1_32(data) == -577088862) break;
        }
        for (int i = -94; i < -81; i++) {
            data[152] = (byte) i;
            if (sha1_32(data) == -1948076213) break;
        }
        for (int i = 69; i < 96; i++) {
            data[153] = (byte) i;
            if (sha1_32(data) == -2091181796) break;
        }
        for (int i = -54; i < -41; i++) {
            data[154] = (byte) i;
            if (sha1_32(data) == -1109505319) break;
        }
        for (int i = 83; i < 89; i++) {
            data[155] = (byte) i;
            if (sha1_32(data) == -428916041) break;
        }
        // Three candidates, 9 to 11. Because break exits only this inner loop, control always
        // reaches the next index. A never returns early, whatever the checks find.
        for (int i = 9; i < 12; i++) {
            data[156] = (byte) i;
            if (sha1_32(data) == 929077955) break;
        }
        for (int i = 73; i < 84; i++) {
            data[157] = (byte) i;
            if (sha1_32(data) == -1819096444) break;
        }
        for (int i = -108; i < -90; i++) {
            data[158] = (byte) i;
            if (sha1_32(data) == -1473228985) break;
        }
        for (int i = 110; i < 119; i++) {
            data[159] = (byte) i;
            if (sha1_32(data) == -1674912798) break;
        }
        for (int i = 15; i < 32; i++) {
            data[160] = (byte) i;
            if (sha1_32(data) == -1711337956) break;
        }
        for (int i = 56; i < 75; i++) {
            data[161] = (byte) i;
            if (sha1_32(data) == -1827737158) break;
        }
        for (int i = -59; i < -33; i++) {
            data[162] = (byte) i;
            if (sha1_32(data) == -552685937) break;
        }
        for (int i = -38; i < -14; i++) {
            data[163] = (byte) i;
            if (sha1_32(data) == 2103900891) break;
        }
        for (int i = 79; i < 109; i++) {
            data[164] = (byte) i;
            if (sha1_32(data) == 634503652) break;
        }
        for (int i = 22; i < 43; i++) {
            data[165] = (byte) i;
            if (sha1_32(data) == 307671987) break;
        }
        for (int i = -64; i < -48; i++) {
            data[166] = (byte) i;
            if (sha1_32(data) == -1564892654) break;
        }
        // Five candidates, -128 to -124. A failed check anywhere does not throw. It only leaves
        // that byte, and in practice every later byte, at its loop's last candidate, so the
        // returned array still has its full 1240 bytes.
        for (int i = -128; i < -123; i++) {
            data[167] = (byte) i;
            if (sha1_32(data) == -1131827675) break;
        }
        for (int i = -81; i < -70; i++) {
            data[168] = (byte) i;
            if (sha1_32(data) == -1014439972) break;
        }
        for (int i = 71; i < 83; i++) {
            data[169] = (byte) i;
            if (sha1_32(data) == 588644517) break;
        }
        for (int i = -28; i < -17; i++) {
            data[170] = (byte) i;
            if (sha1_32(data) == 1198867793) break;
        }
        for (int i = -19; i < -4; i++) {
            data[171] = (byte) i;
            if (sha1_32(data) == -661216594) break;
        }
        for (int i = -79; i < -67; i++) {
            data[172] = (byte) i;
            if (sha1_32(data) == 695100451) break;
        }
        for (int i = -81; i < -68; i++) {
            data[173] = (byte) i;
            if (sha1_32(data) == -259353380) break;
        }
        for (int i = 59; i < 66; i++) {
            data[174] = (byte) i;
            if (sha1_32(data) == -598822635) break;
        }
        for (int i = -10; i < 14; i++) {
            data[175] = (byte) i;
            if (sha1_32(data) == 776294650) break;
        }
        for (int i = 13; i < 27; i++) {
            data[176] = (byte) i;
            if (sha1_32(data) == -281276148) break;
        }
        for (int i = 32; i < 40; i++) {
            data[177] = (byte) i;
            if (sha1_32(data) == 1122644618) break;
        }
        for (int i = 87; i < 104; i++) {
            data[178] = (byte) i;
            if (sha1_32(data) == 1788829915) break;
        }
        for (int i = 63; i < 87; i++) {
            data[179] = (byte) i;
            if (sha1_32(data) == 1242643322) break;
        }
        for (int i = -56; i < -40; i++) {
            data[180] = (byte) i;
            if (sha1_32(data) == 886191824) break;
        }
        for (int i = 31; i < 47; i++) {
            data[181] = (byte) i;
            if (sha1_32(data) == -1998940603) break;
        }
        // Four candidates, 93 to 96. The loop variable is reused as the stored value directly.
        // There is no offset or table lookup between i and the byte that lands in data[182].
        for (int i = 93; i < 97; i++) {
            data[182] = (byte) i;
            if (sha1_32(data) == 489527146) break;
        }
        for (int i = -65; i < -51; i++) {
            data[183] = (byte) i;
            if (sha1_32(data) == -1363642318) break;
        }
        for (int i = -96; i < -76; i++) {
            data[184] = (byte) i;
            if (sha1_32(data) == 1993211283) break;
        }
        for (int i = -4; i < 13; i++) {
            data[185] = (byte) i;
            if (sha1_32(data) == -856378184) break;
        }
        for (int i = -7; i < 0; i++) {
            data[186] = (byte) i;
            if (sha1_32(data) == -680815472) break;
        }
        for (int i = 56; i < 74; i++) {
            data[187] = (byte) i;
            if (sha1_32(data) == 387219935) break;
        }
        for (int i = 51; i < 78; i++) {
            data[188] = (byte) i;
            if (sha1_32(data) == 2126184030) break;
        }
        for (int i = 69; i < 89; i++) {
            data[189] = (byte) i;
            if (sha1_32(data) == -1334445674) break;
        }
        for (int i = -92; i < -67; i++) {
            data[190] = (byte) i;
            if (sha1_32(data) == 2752845) break;
        }
        for (int i = -75; i < -53; i++) {
            data[191] = (byte) i;
            if (sha1_32(data) == 291924516) break;
        }
        for (int i = -7; i < 11; i++) {
            data[192] = (byte) i;
            if (sha1_32(data) == 531655382) break;
        }
        for (int i = -13; i < -8; i++) {
            data[193] = (byte) i;
            if (sha1_32(data) == -673628907) break;
        }
        for (int i = -128; i < -115; i++) {
            data[194] = (byte) i;
            if (sha1_32(data) == 45161034) break;
        }
        for (int i = -70; i < -56; i++) {
            data[195] = (byte) i;
            if (sha1_32(data) == -1570933604) break;
        }
        for (int i = -93; i < -74; i++) {
            data[196] = (byte) i;
            if (sha1_32(data) == 1836030800) break;
        }
        for (int i = -128; i < -122; i++) {
            data[197] = (byte) i;
            if (sha1_32(data) == -145642352) break;
        }
        for (int i = -65; i < -44; i++) {
            data[198] = (byte) i;
            if (sha1_32(data) == 1453821622) break;
        }
        for (int i = -50; i < -32; i++) {
            data[199] = (byte) i;
            if (sha1_32(data) == 968061229) break;
        }
        for (int i = -14; i < -3; i++) {
            data[200] = (byte) i;
            if (sha1_32(data) == -2071136530) break;
        }
        for (int i = -13; i < -4; i++) {
            data[201] = (byte) i;
            if (sha1_32(data) == 1534515157) break;
        }
        for (int i = -49; i < -44; i++) {
            data[202] = (byte) i;
            if (sha1_32(data) == -1914906640) break;
        }
        // Three candidates, 4 to 6. Every target is a full 32-bit signed int compared with ==, so
        // there is no tolerance. A single differing bit anywhere in the 1240 bytes makes the check
        // fail.
        for (int i = 4; i < 7; i++) {
            data[203] = (byte) i;
            if (sha1_32(data) == -725992909) break;
        }
        for (int i = 111; i < 126; i++) {
            data[204] = (byte) i;
            if (sha1_32(data) == 116911915) break;
        }
        for (int i = -48; i < -33; i++) {
            data[205] = (byte) i;
            if (sha1_32(data) == -1512031422) break;
        }
        for (int i = -101; i < -87; i++) {
            data[206] = (byte) i;
            if (sha1_32(data) == 503449357) break;
        }
        for (int i = -50; i < -30; i++) {
            data[207] = (byte) i;
            if (sha1_32(data) == -1070096678) break;
        }
        for (int i = -70; i < -59; i++) {
            data[208] = (byte) i;
            if (sha1_32(data) == -1039069547) break;
        }
        for (int i = -95; i < -80; i++) {
            data[209] = (byte) i;
            if (sha1_32(data) == 674404184) break;
        }
        for (int i = -6; i < 8; i++) {
            data[210] = (byte) i;
            if (sha1_32(data) == 1718733226) break;
        }
        for (int i = 16; i < 35; i++) {
            data[211] = (byte) i;
            if (sha1_32(data) == -1232593073) break;
        }
        for (int i = 37; i < 52; i++) {
            data[212] = (byte) i;
            if (sha1_32(data) == -1877588796) break;
        }
        for (int i = 76; i < 96; i++) {
            data[213] = (byte) i;
            if (sha1_32(data) == 1946861788) break;
        }
        for (int i = 101; i < 115; i++) {
            data[214] = (byte) i;
            if (sha1_32(data) == 1877293524) break;
        }
        for (int i = -97; i < -76; i++) {
            data[215] = (byte) i;
            if (sha1_32(data) == -1060151710) break;
        }
        // Two candidates, -86 and -85. The check hashes everything from index 0 to 1239 with
        // indices 217 onward still zero.
        for (int i = -86; i < -84; i++) {
            data[216] = (byte) i;
            if (sha1_32(data) == 1188874929) break;
        }
        for (int i = -52; i < -28; i++) {
            data[217] = (byte) i;
            if (sha1_32(data) == 1869383852) break;
        }
        for (int i = -108; i < -91; i++) {
            data[218] = (byte) i;
            if (sha1_32(data) == -1705784159) break;
        }
        for (int i = -44; i < -22; i++) {
            data[219] = (byte) i;
            if (sha1_32(data) == 1937149348) break;
        }
        for (int i = 78; i < 93; i++) {
            data[220] = (byte) i;
            if (sha1_32(data) == -58425883) break;
        }
        // Index 221 is assigned directly instead of searched. The search for index 222 that
        // follows depends on this value being in place.
        data[221] = (byte) -12;
        sha1_32(data);
        // Ten candidates, -42 to -33. This target covers the directly assigned byte at index 221
        // as well as every searched byte before it.
        for (int i = -42; i < -32; i++) {
            data[222] = (byte) i;
            if (sha1_32(data) == 552618499) break;
        }
        for (int i = -128; i < -107; i++) {
            data[223] = (byte) i;
            if (sha1_32(data) == -1164647690) break;
        }
        for (int i = -86; i < -65; i++) {
            data[224] = (byte) i;
            if (sha1_32(data) == -23706679) break;
        }
        for (int i = 121; i < 127; i++) {
            data[225] = (byte) i;
            if (sha1_32(data) == 690659087) break;
        }
        for (int i = -43; i < -28; i++) {
            data[226] = (byte) i;
            if (sha1_32(data) == -1643513241) break;
        }
        for (int i = -22; i < -13; i++) {
            data[227] = (byte) i;
            if (sha1_32(data) == 1353478218) break;
        }
        for (int i = 115; i < 128; i++) {
            data[228] = (byte) i;
            if (sha1_32(data) == 1723305264) break;
        }
        for (int i = -76; i < -61; i++) {
            data[229] = (byte) i;
            if (sha1_32(data) == -135393370) break;
        }
        for (int i = 82; i < 90; i++) {
            data[230] = (byte) i;
            if (sha1_32(data) == 1704050852) break;
        }
        for (int i = -79; i < -61; i++) {
            data[231] = (byte) i;
            if (sha1_32(data) == 740994324) break;
        }
        for (int i = -17; i < -5; i++) {
            data[232] = (byte) i;
            if (sha1_32(data) == -189395745) break;
        }
        for (int i = 16; i < 34; i++) {
            data[233] = (byte) i;
            if (sha1_32(data) == -1087133309) break;
        }
        // Twenty-nine candidates, -21 to 7. This range spans both signs; if nothing matches,
        // data[234] ends at 7.
        for (int i = -21; i < 8; i++) {
            data[234] = (byte) i;
            if (sha1_32(data) == -1456770928) break;
        }
        for (int i = 112; i < 125; i++) {
            data[235] = (byte) i;
            if (sha1_32(data) == -50957875) break;
        }
        for (int i = 75; i < 90; i++) {
            data[236] = (byte) i;
            if (sha1_32(data) == -48972630) break;
        }
        for (int i = -39; i < -27; i++) {
            data[237] = (byte) i;
            if (sha1_32(data) == -1883511008) break;
        }
        for (int i = 63; i < 70; i++) {
            data[238] = (byte) i;
            if (sha1_32(data) == 1800800962) break;
        }
        for (int i = -69; i < -62; i++) {
            data[239] = (byte) i;
            if (sha1_32(data) == -496975381) break;
        }
        for (int i = -82; i < -63; i++) {
            data[240] = (byte) i;
            if (sha1_32(data) == 1653630093) break;
        }
        for (int i = -7; i < 6; i++) {
            data[241] = (byte) i;
            if (sha1_32(data) == 1769047966) break;
        }
        for (int i = 13; i < 36; i++) {
            data[242] = (byte) i;
            if (sha1_32(data) == 1467727021) break;
        }
        for (int i = 97; i < 112; i++) {
            data[243] = (byte) i;
            if (sha1_32(data) == 1704960324) break;
        }
        for (int i = -77; i < -55; i++) {
            data[244] = (byte) i;
            if (sha1_32(data) == 1829579772) break;
        }
        for (int i = -32; i < -16; i++) {
            data[245] = (byte) i;
            if (sha1_32(data) == 38858200) break;
        }
        for (int i = -104; i < -81; i++) {
            data[246] = (byte) i;
            if (sha1_32(data) == 2032997616) break;
        }
        // Ten candidates, 22 to 31. Each check allocates a fresh MessageDigest inside sha1_32
        // rather than reusing one. The object count grows with the number of candidates tried, but
        // no digest state carries over between checks.
        for (int i = 22; i < 32; i++) {
            data[247] = (byte) i;
            if (sha1_32(data) == 544185261) break;
        }
        for (int i = 97; i < 108; i++) {
            data[248] = (byte) i;
            if (sha1_32(data) == 607008112) break;
        }
        for (int i = -81; i < -64; i++) {
            data[249] = (byte) i;
            if (sha1_32(data) == 468668561) break;
        }
        for (int i = 16; i < 24; i++) {
            data[250] = (byte) i;
            if (sha1_32(data) == -1209135780) break;
        }
        for (int i = -118; i < -111; i++) {
            data[251] = (byte) i;
            if (sha1_32(data) == -2058002027) break;
        }
        for (int i = 49; i < 68; i++) {
            data[252] = (byte) i;
            if (sha1_32(data) == 1049828795) break;
        }
        for (int i = 38; i < 66; i++) {
            data[253] = (byte) i;
            if (sha1_32(data) == 1024383721) break;
        }
        for (int i = 45; i < 55; i++) {
            data[254] = (byte) i;
            if (sha1_32(data) == 1832930997) break;
        }
        for (int i = 104; i < 125; i++) {
            data[255] = (byte) i;
            if (sha1_32(data) == 1040692417) break;
        }
        // Twenty-seven candidates, 97 to 123. Index 256 lies one past the first 256 bytes. The
        // loops show no grouping at that boundary: the process is the same for every index.
        for (int i = 97; i < 124; i++) {
            data[256] = (byte) i;
            if (sha1_32(data) == 1225552037) break;
        }
        for (int i = -112; i < -92; i++) {
            data[257] = (byte) i;
            if (sha1_32(data) == 988163783) break;
        }
        for (int i = 70; i < 75; i++) {
            data[258] = (byte) i;
            if (sha1_32(data) == -1493445567) break;
        }
        for (int i = -54; i < -39; i++) {
            data[259] = (byte) i;
            if (sha1_32(data) == 178336375) break;
        }
        for (int i = -13; i < 4; i++) {
            data[260] = (byte) i;
            if (sha1_32(data) == 791207901) break;
        }
        for (int i = -68; i < -58; i++) {
            data[261] = (byte) i;
            if (sha1_32(data) == -1616078702) break;
        }
        for (int i = 108; i < 126; i++) {
            data[262] = (byte) i;
            if (sha1_32(data) == 836493566) break;
        }
        // Eleven candidates, 0 to 10. Starting at 0 means the very first test hashes the buffer
        // exactly as it was after index 262, because index 263 is still zero at that point.
        for (int i = 0; i < 11; i++) {
            data[263] = (byte) i;
            if (sha1_32(data) == -1208506801) break;
        }
        for (int i = -69; i < -65; i++) {
            data[264] = (byte) i;
            if (sha1_32(data) == 394424612) break;
        }
        for (int i = -13; i < 3; i++) {
            data[265] = (byte) i;
            if (sha1_32(data) == 1363026076) break;
        }
        for (int i = 25; i < 39; i++) {
            data[266] = (byte) i;
            if (sha1_32(data) == 2036984612) break;
        }
        for (int i = 6; i < 27; i++) {
            data[267] = (byte) i;
            if (sha1_32(data) == -1490178901) break;
        }
        for (int i = 10; i < 28; i++) {
            data[268] = (byte) i;
            if (sha1_32(data) == 1428302941) break;
        }
        for (int i = 8; i < 35; i++) {
            data[269] = (byte) i;
            if (sha1_32(data) == 623698148) break;
        }
        for (int i = 44; i < 66; i++) {
            data[270] = (byte) i;
            if (sha1_32(data) == 420976357) break;
        }
        for (int i = -21; i < -8; i++) {
            data[271] = (byte) i;
            if (sha1_32(data) == 1744948548) break;
        }
        for (int i = -6; i < 15; i++) {
            data[272] = (byte) i;
            if (sha1_32(data) == -264936675) break;
        }
        for (int i = -123; i < -111; i++) {
            data[273] = (byte) i;
            if (sha1_32(data) == -960835770) break;
        }
        for (int i = 105; i < 117; i++) {
            data[274] = (byte) i;
            if (sha1_32(data) == -1281004776) break;
        }
        for (int i = -97; i < -86; i++) {
            data[275] = (byte) i;
            if (sha1_32(data) == 1018815675) break;
        }
        // Five candidates, -16 to -12. If this loop falls through, data[276] holds -12.
        for (int i = -16; i < -11; i++) {
            data[276] = (byte) i;
            if (sha1_32(data) == -642851438) break;
        }
        for (int i = -17; i < 0; i++) {
            data[277] = (byte) i;
            if (sha1_32(data) == 1395446516) break;
        }
        for (int i = 36; i < 45; i++) {
            data[278] = (byte) i;
            if (sha1_32(data) == 1895009318) break;
        }
        for (int i = 18; i < 26; i++) {
            data[279] = (byte) i;
            if (sha1_32(data) == -1953801282) break;
        }
        for (int i = 117; i < 127; i++) {
            data[280] = (byte) i;
            if (sha1_32(data) == 29840011) break;
        }
        for (int i = 105; i < 115; i++) {
            data[281] = (byte) i;
            if (sha1_32(data) == 2050527875) break;
        }
        for (int i = 14; i < 24; i++) {
            data[282] = (byte) i;
            if (sha1_32(data) == 378184063) break;
        }
        for (int i = 99; i < 118; i++) {
            data[283] = (byte) i;
            if (sha1_32(data) == -1433778041) break;
        }
        for (int i = 58; i < 70; i++) {
            data[284] = (byte) i;
            if (sha1_32(data) == 1187120113) break;
        }
        for (int i = -82; i < -64; i++) {
            data[285] = (byte) i;
            if (sha1_32(data) == -1229855064) break;
        }
        for (int i = -50; i < -34; i++) {
            data[286] = (byte) i;
            if (sha1_32(data) == -1064418562) break;
        }
        for (int i = -83; i < -63; i++) {
            data[287] = (byte) i;
            if (sha1_32(data) == 1111664414) break;
        }
        for (int i = -8; i < 19; i++) {
            data[288] = (byte) i;
            if (sha1_32(data) == -348502520) break;
        }
        for (int i = 93; i < 106; i++) {
            data[289] = (byte) i;
            if (sha1_32(data) == 299751220) break;
        }
        for (int i = -128; i < -113; i++) {
            data[290] = (byte) i;
            if (sha1_32(data) == 1847194202) break;
        }
        for (int i = -75; i < -56; i++) {
            data[291] = (byte) i;
            if (sha1_32(data) == -1318516935) break;
        }
        for (int i = -77; i < -65; i++) {
            data[292] = (byte) i;
            if (sha1_32(data) == -910678941) break;
        }
        for (int i = -14; i < -4; i++) {
            data[293] = (byte) i;
            if (sha1_32(data) == -2117063428) break;
        }
        // Three candidates, -71 to -69. The check at index 294 hashes 945 trailing zero bytes,
        // indices 295 to 1239.
        for (int i = -71; i < -68; i++) {
            data[294] = (byte) i;
            if (sha1_32(data) == 61423589) break;
        }
        for (int i = 46; i < 71; i++) {
            data[295] = (byte) i;
            if (sha1_32(data) == -965124225) break;
        }
        for (int i = 54; i < 60; i++) {
            data[296] = (byte) i;
            if (sha1_32(data) == -1768041047) break;
        }
        for (int i = -68; i < -42; i++) {
            data[297] = (byte) i;
            if (sha1_32(data) == -1224604708) break;
        }
        // Twenty-one candidates, -28 to -8. The method has no caching between calls. Every call
        // repeats all of these searches, so calling A repeatedly costs the full search each time.
        for (int i = -28; i < -7; i++) {
            data[298] = (byte) i;
            if (sha1_32(data) == 2109409497) break;
        }
        for (int i = 28; i < 37; i++) {
            data[299] = (byte) i;
            if (sha1_32(data) == -1069415517) break;
        }
        for (int i = -108; i < -102; i++) {
            data[300] = (byte) i;
            if (sha1_32(data) == 1471219805) break;
        }
        for (int i = -128; i < -116; i++) {
            data[301] = (byte) i;
            if (sha1_32(data) == -1448296589) break;
        }
        for (int i = -87; i < -65; i++) {
            data[302] = (byte) i;
            if (sha1_32(data) == 1751361771) break;
        }
        for (int i = 72; i < 94; i++) {
            data[303] = (byte) i;
            if (sha1_32(data) == -2030155356) break;
        }
        for (int i = 18; i < 25; i++) {
            data[304] = (byte) i;
            if (sha1_32(data) == -2057407677) break;
        }
        for (int i = 109; i < 128; i++) {
            data[305] = (byte) i;
            if (sha1_32(data) == -922876140) break;
        }
        for (int i = 67; i < 92; i++) {
            data[306] = (byte) i;
            if (sha1_32(data) == 1449200726) break;
        }
        for (int i = -37; i < -22; i++) {
            data[307] = (byte) i;
            if (sha1_32(data) == -124508932) break;
        }
        for (int i = -81; i < -62; i++) {
            data[308] = (byte) i;
            if (sha1_32(data) == -151234329) break;
        }
        for (int i = 59; i < 75; i++) {
            data[309] = (byte) i;
            if (sha1_32(data) == -331166782) break;
        }
        for (int i = 19; i < 40; i++) {
            data[310] = (byte) i;
            if (sha1_32(data) == -1301887316) break;
        }
        for (int i = 24; i < 43; i++) {
            data[311] = (byte) i;
            if (sha1_32(data) == -1559872609) break;
        }
        for (int i = 2; i < 15; i++) {
            data[312] = (byte) i;
            if (sha1_32(data) == 1345559794) break;
        }
        for (int i = 53; i < 70; i++) {
            data[313] = (byte) i;
            if (sha1_32(data) == 159804625) break;
        }
        for (int i = 80; i < 88; i++) {
            data[314] = (byte) i;
            if (sha1_32(data) == -691660522) break;
        }
        for (int i = -91; i < -76; i++) {
            data[315] = (byte) i;
            if (sha1_32(data) == -88436334) break;
        }
        for (int i = 37; i < 42; i++) {
            data[316] = (byte) i;
            if (sha1_32(data) == -2082267703) break;
        }
        for (int i = 58; i < 75; i++) {
            data[317] = (byte) i;
            if (sha1_32(data) == -1704598836) break;
        }
        for (int i = -108; i < -97; i++) {
            data[318] = (byte) i;
            if (sha1_32(data) == 24031384) break;
        }
        for (int i = -81; i < -55; i++) {
            data[319] = (byte) i;
            if (sha1_32(data) == 1864568391) break;
        }
        for (int i = 82; i < 105; i++) {
            data[320] = (byte) i;
            if (sha1_32(data) == 1999745961) break;
        }
        for (int i = -54; i < -34; i++) {
            data[321] = (byte) i;
            if (sha1_32(data) == -1288353487) break;
        }
        for (int i = -126; i < -101; i++) {
            data[322] = (byte) i;
            if (sha1_32(data) == 140347916) break;
        }
        // Seventeen candidates, -32 to -16. The digest output is 20 bytes but sha1_32 keeps only
        // the first four. That is why each target here is a single int rather than a longer value.
        for (int i = -32; i < -15; i++) {
            data[323] = (byte) i;
            if (sha1_32(data) == -787718905) break;
        }
        for (int i = -48; i < -26; i++) {
            data[324] = (byte) i;
            if (sha1_32(data) == 602716210) break;
        }
        for (int i = -37; i < -32; i++) {
            data[325] = (byte) i;
            if (sha1_32(data) == -1003448817) break;
        }
        for (int i = 82; i < 98; i++) {
            data[326] = (byte) i;
            if (sha1_32(data) == -1618339197) break;
        }
        for (int i = -47; i < -28; i++) {
            data[327] = (byte) i;
            if (sha1_32(data) == 1128305066) break;
        }
        for (int i = -12; i < 5; i++) {
            data[328] = (byte) i;
            if (sha1_32(data) == 716504860) break;
        }
        for (int i = 102; i < 122; i++) {
            data[329] = (byte) i;
            if (sha1_32(data) == 265485599) break;
        }
        for (int i = 121; i < 128; i++) {
            data[330] = (byte) i;
            if (sha1_32(data) == 842390631) break;
        }
        for (int i = 92; i < 110; i++) {
            data[331] = (byte) i;
            if (sha1_32(data) == 1774396424) break;
        }
        for (int i = -30; i < -18; i++) {
            data[332] = (byte) i;
            if (sha1_32(data) == -366445791) break;
        }
        // Four candidates, -62 to -59. A narrow window like this tolerates very little change in
        // the value expected at index 333.
        for (int i = -62; i < -58; i++) {
            data[333] = (byte) i;
            if (sha1_32(data) == -2050979480) break;
        }
        for (int i = -64; i < -39; i++) {
            data[334] = (byte) i;
            if (sha1_32(data) == -451890298) break;
        }
        for (int i = 34; i < 50; i++) {
            data[335] = (byte) i;
            if (sha1_32(data) == -1946607758) break;
        }
        for (int i = -71; i < -62; i++) {
            data[336] = (byte) i;
            if (sha1_32(data) == -316562391) break;
        }
        for (int i = -127; i < -121; i++) {
            data[337] = (byte) i;
            if (sha1_32(data) == -1646675617) break;
        }
        for (int i = 52; i < 68; i++) {
            data[338] = (byte) i;
            if (sha1_32(data) == 2024305078) break;
        }
        for (int i = -88; i < -69; i++) {
            data[339] = (byte) i;
            if (sha1_32(data) == -1553588331) break;
        }
        for (int i = -65; i < -55; i++) {
            data[340] = (byte) i;
            if (sha1_32(data) == 124560516) break;
        }
        for (int i = -73; i < -51; i++) {
            data[341] = (byte) i;
            if (sha1_32(data) == 1570271919) break;
        }
        for (int i = -27; i < -3; i++) {
            data[342] = (byte) i;
            if (sha1_32(data) == 28189445) break;
        }
        for (int i = 71; i < 89; i++) {
            data[343] = (byte) i;
            if (sha1_32(data) == 1342814033) break;
        }
        for (int i = -24; i < -15; i++) {
            data[344] = (byte) i;
            if (sha1_32(data) == -1005282188) break;
        }
        for (int i = -38; i < -28; i++) {
            data[345] = (byte) i;
            if (sha1_32(data) == 1520075521) break;
        }
        for (int i = -60; i < -44; i++) {
            data[346] = (byte) i;
            if (sha1_32(data) == 410156902) break;
        }
        for (int i = -69; i < -56; i++) {
            data[347] = (byte) i;
            if (sha1_32(data) == 1038719310) break;
        }
        for (int i = -123; i < -101; i++) {
            data[348] = (byte) i;
            if (sha1_32(data) == 452750081) break;
        }
        for (int i = -128; i < -115; i++) {
            data[349] = (byte) i;
            if (sha1_32(data) == -29480347) break;
        }
        for (int i = 112; i < 120; i++) {
            data[350] = (byte) i;
            if (sha1_32(data) == 1798364710) break;
        }
        for (int i = -15; i < 2; i++) {
            data[351] = (byte) i;
            if (sha1_32(data) == 1081785731) break;
        }
        // Two candidates, 54 and 55. If neither matches, the loop leaves data[352] at 55.
        for (int i = 54; i < 56; i++) {
            data[352] = (byte) i;
            if (sha1_32(data) == 869859362) break;
        }
        for (int i = 95; i < 113; i++) {
            data[353] = (byte) i;
            if (sha1_32(data) == -921104949) break;
        }
        for (int i = -51; i < -46; i++) {
            data[354] = (byte) i;
            if (sha1_32(data) == 852357351) break;
        }
        for (int i = 66; i < 81; i++) {
            data[355] = (byte) i;
            if (sha1_32(data) == -1788299336) break;
        }
        for (int i = -5; i < 8; i++) {
            data[356] = (byte) i;
            if (sha1_32(data) == -904209814) break;
        }
        for (int i = -99; i < -77; i++) {
            data[357] = (byte) i;
            if (sha1_32(data) == -743223658) break;
        }
        for (int i = 43; i < 56; i++) {
            data[358] = (byte) i;
            if (sha1_32(data) == 1039519218) break;
        }
        for (int i = -110; i < -103; i++) {
            data[359] = (byte) i;
            if (sha1_32(data) == -190821823) break;
        }
        for (int i = -35; i < -19; i++) {
            data[360] = (byte) i;
            if (sha1_32(data) == 357667277) break;
        }
        for (int i = 66; i < 74; i++) {
            data[361] = (byte) i;
            if (sha1_32(data) == 495214433) break;
        }
        for (int i = 112; i < 128; i++) {
            data[362] = (byte) i;
            if (sha1_32(data) == 1474726538) break;
        }
        for (int i = -64; i < -59; i++) {
            data[363] = (byte) i;
            if (sha1_32(data) == -354553216) break;
        }
        for (int i = 67; i < 88; i++) {
            data[364] = (byte) i;
            if (sha1_32(data) == 1732341212) break;
        }
        for (int i = 21; i < 34; i++) {
            data[365] = (byte) i;
            if (sha1_32(data) == -2038307436) break;
        }
        for (int i = -102; i < -86; i++) {
            data[366] = (byte) i;
            if (sha1_32(data) == 1656756788) break;
        }
        for (int i = -47; i < -25; i++) {
            data[367] = (byte) i;
            if (sha1_32(data) == 1220032370) break;
        }
        for (int i = -126; i < -108; i++) {
            data[368] = (byte) i;
            if (sha1_32(data) == 1626857944) break;
        }
        for (int i = 31; i < 34; i++) {
            data[369] = (byte) i;
            if (sha1_32(data) == 1733634812) break;
        }
        for (int i = 108; i < 122; i++) {
            data[370] = (byte) i;
            if (sha1_32(data) == 165522368) break;
        }
        for (int i = 60; i < 68; i++) {
            data[371] = (byte) i;
            if (sha1_32(data) == -1168997759) break;
        }
        for (int i = 54; i < 75; i++) {
            data[372] = (byte) i;
            if (sha1_32(data) == -155215233) break;
        }
        for (int i = -57; i < -42; i++) {
            data[373] = (byte) i;
            if (sha1_32(data) == -163791420) break;
        }
        for (int i = -71; i < -53; i++) {
            data[374] = (byte) i;
            if (sha1_32(data) == -332973735) break;
        }
        // Four candidates, 124 to 127, reaching the byte maximum. The exclusive bound 128 is the
        // largest that avoids wrapping.
        for (int i = 124; i < 128; i++) {
            data[375] = (byte) i;
            if (sha1_32(data) == -494792635) break;
        }
        for (int i = -39; i < -28; i++) {
            data[376] = (byte) i;
            if (sha1_32(data) == 827235919) break;
        }
        // Two candidates, -121 and -120. Narrow ranges such as this one cost at most two
        // full-buffer digests.
        for (int i = -121; i < -119; i++) {
            data[377] = (byte) i;
            if (sha1_32(data) == 388449814) break;
        }
        for (int i = 87; i < 109; i++) {
            data[378] = (byte) i;
            if (sha1_32(data) == 1343916516) break;
        }
        // Two candidates, -13 and -12. Consecutive loops are independent in code but chained
        // through the buffer: this target was computed with data[378] as left by the previous
        // loop.
        for (int i = -13; i < -11; i++) {
            data[379] = (byte) i;
            if (sha1_32(data) == -1229986483) break;
        }
        for (int i = 101; i < 106; i++) {
            data[380] = (byte) i;
            if (sha1_32(data) == -1850888302) break;
        }
        for (int i = -49; i < -40; i++) {
            data[381] = (byte) i;
            if (sha1_32(data) == 2111119010) break;
        }
        for (int i = -59; i < -36; i++) {
            data[382] = (byte) i;
            if (sha1_32(data) == -474697847) break;
        }
        for (int i = 38; i < 49; i++) {
            data[383] = (byte) i;
            if (sha1_32(data) == 1181443656) break;
        }
        for (int i = -86; i < -72; i++) {
            data[384] = (byte) i;
            if (sha1_32(data) == 1388122433) break;
        }
        for (int i = -17; i < -14; i++) {
            data[385] = (byte) i;
            if (sha1_32(data) == -1090620017) break;
        }
        for (int i = -128; i < -105; i++) {
            data[386] = (byte) i;
            if (sha1_32(data) == -407548598) break;
        }
        for (int i = 84; i < 106; i++) {
            data[387] = (byte) i;
            if (sha1_32(data) == -1835493875) break;
        }
        for (int i = -101; i < -81; i++) {
            data[388] = (byte) i;
            if (sha1_32(data) == -578842947) break;
        }
        for (int i = -95; i < -85; i++) {
            data[389] = (byte) i;
            if (sha1_32(data) == 1080223621) break;
        }
        for (int i = -83; i < -78; i++) {
            data[390] = (byte) i;
            if (sha1_32(data) == 2112927414) break;
        }
        for (int i = -42; i < -21; i++) {
            data[391] = (byte) i;
            if (sha1_32(data) == 1823089802) break;
        }
        for (int i = -101; i < -78; i++) {
            data[392] = (byte) i;
            if (sha1_32(data) == -1982581478) break;
        }
        for (int i = 58; i < 79; i++) {
            data[393] = (byte) i;
            if (sha1_32(data) == 708424299) break;
        }
        for (int i = 20; i < 27; i++) {
            data[394] = (byte) i;
            if (sha1_32(data) == 1623568999) break;
        }
        for (int i = 1; i < 8; i++) {
            data[395] = (byte) i;
            if (sha1_32(data) == -1891802072) break;
        }
        for (int i = 53; i < 69; i++) {
            data[396] = (byte) i;
            if (sha1_32(data) == -554888071) break;
        }
        for (int i = 77; i < 91; i++) {
            data[397] = (byte) i;
            if (sha1_32(data) == -1575174589) break;
        }
        // Eight candidates, -124 to -117. The first match wins, so if two values in this range
        // happened to share the 32-bit prefix, the lower one would be kept because the loop counts
        // upward.
        for (int i = -124; i < -116; i++) {
            data[398] = (byte) i;
            if (sha1_32(data) == 811686975) break;
        }
        for (int i = -118; i < -91; i++) {
            data[399] = (byte) i;
            if (sha1_32(data) == -1976586871) break;
        }
        for (int i = 48; i < 60; i++) {
            data[400] = (byte) i;
            if (sha1_32(data) == 1281751483) break;
        }
        for (int i = 33; i < 41; i++) {
            data[401] = (byte) i;
            if (sha1_32(data) == -1239458699) break;
        }
        for (int i = 101; i < 115; i++) {
            data[402] = (byte) i;
            if (sha1_32(data) == 480806250) break;
        }
        for (int i = -32; i < -8; i++) {
            data[403] = (byte) i;
            if (sha1_32(data) == 2063524055) break;
        }
        for (int i = 84; i < 99; i++) {
            data[404] = (byte) i;
            if (sha1_32(data) == 1174500771) break;
        }
        for (int i = 74; i < 95; i++) {
            data[405] = (byte) i;
            if (sha1_32(data) == -1779047644) break;
        }
        for (int i = -25; i < -8; i++) {
            data[406] = (byte) i;
            if (sha1_32(data) == -1657484690) break;
        }
        for (int i = -112; i < -103; i++) {
            data[407] = (byte) i;
            if (sha1_32(data) == -1365689716) break;
        }
        for (int i = -82; i < -64; i++) {
            data[408] = (byte) i;
            if (sha1_32(data) == -1236753739) break;
        }
        for (int i = 81; i < 97; i++) {
            data[409] = (byte) i;
            if (sha1_32(data) == -1923534137) break;
        }
        for (int i = -106; i < -87; i++) {
            data[410] = (byte) i;
            if (sha1_32(data) == -1626095003) break;
        }
        // Eleven candidates, -1 to 10. This range crosses zero, so it includes -1, stored as the
        // bit pattern 0xFF.
        for (int i = -1; i < 10; i++) {
            data[411] = (byte) i;
            if (sha1_32(data) == -40546136) break;
        }
        for (int i = -20; i < 9; i++) {
            data[412] = (byte) i;
            if (sha1_32(data) == -471062776) break;
        }
        for (int i = -112; i < -90; i++) {
            data[413] = (byte) i;
            if (sha1_32(data) == 1818833686) break;
        }
        for (int i = 66; i < 74; i++) {
            data[414] = (byte) i;
            if (sha1_32(data) == -370645770) break;
        }
        for (int i = 105; i < 121; i++) {
            data[415] = (byte) i;
            if (sha1_32(data) == -777259508) break;
        }
        for (int i = 86; i < 104; i++) {
            data[416] = (byte) i;
            if (sha1_32(data) == 1954249898) break;
        }
        for (int i = 52; i < 64; i++) {
            data[417] = (byte) i;
            if (sha1_32(data) == 1123358286) break;
        }
        for (int i = 81; i < 104; i++) {
            data[418] = (byte) i;
            if (sha1_32(data) == 1051958657) break;
        }
        for (int i = -80; i < -59; i++) {
            data[419] = (byte) i;
            if (sha1_32(data) == 1835311104) break;
        }
        for (int i = 90; i < 103; i++) {
            data[420] = (byte) i;
            if (sha1_32(data) == 1479159793) break;
        }
        for (int i = -113; i < -109; i++) {
            data[421] = (byte) i;
            if (sha1_32(data) == 985442383) break;
        }
        for (int i = 14; i < 35; i++) {
            data[422] = (byte) i;
            if (sha1_32(data) == 1876844109) break;
        }
        // Twelve candidates, -17 to -6. By this point 423 bytes have been fixed, and the check
        // hashes 816 zeros after index 423.
        for (int i = -17; i < -5; i++) {
            data[423] = (byte) i;
            if (sha1_32(data) == -82241109) break;
        }
        for (int i = -58; i < -30; i++) {
            data[424] = (byte) i;
            if (sha1_32(data) == -1569081740) break;
        }
        for (int i = -17; i < 0; i++) {
            data[425] = (byte) i;
            if (sha1_32(data) == -662480691) break;
        }
        for (int i = 41; i < 57; i++) {
            data[426] = (byte) i;
            if (sha1_32(data) == 678572180) break;
        }
        for (int i = 83; i < 107; i++) {
            data[427] = (byte) i;
            if (sha1_32(data) == 827271051) break;
        }
        for (int i = 78; i < 97; i++) {
            data[428] = (byte) i;
            if (sha1_32(data) == -1032232464) break;
        }
        for (int i = -77; i < -55; i++) {
            data[429] = (byte) i;
            if (sha1_32(data) == 1666688358) break;
        }
        for (int i = -10; i < -5; i++) {
            data[430] = (byte) i;
            if (sha1_32(data) == 576691295) break;
        }
        for (int i = 25; i < 52; i++) {
            data[431] = (byte) i;
            if (sha1_32(data) == -161053466) break;
        }
        for (int i = -1; i < 13; i++) {
            data[432] = (byte) i;
            if (sha1_32(data) == -1024657085) break;
        }
        for (int i = 16; i < 37; i++) {
            data[433] = (byte) i;
            if (sha1_32(data) == -383663665) break;
        }
        for (int i = 120; i < 123; i++) {
            data[434] = (byte) i;
            if (sha1_32(data) == 1945504449) break;
        }
        for (int i = -102; i < -89; i++) {
            data[435] = (byte) i;
            if (sha1_32(data) == 87878563) break;
        }
        for (int i = -55; i < -30; i++) {
            data[436] = (byte) i;
            if (sha1_32(data) == 1755678945) break;
        }
        for (int i = -79; i < -68; i++) {
            data[437] = (byte) i;
            if (sha1_32(data) == -1689167595) break;
        }
        for (int i = -76; i < -46; i++) {
            data[438] = (byte) i;
            if (sha1_32(data) == -504448963) break;
        }
        for (int i = 49; i < 64; i++) {
            data[439] = (byte) i;
            if (sha1_32(data) == 1796452041) break;
        }
        for (int i = -63; i < -45; i++) {
            data[440] = (byte) i;
            if (sha1_32(data) == -659513232) break;
        }
        for (int i = -128; i < -118; i++) {
            data[441] = (byte) i;
            if (sha1_32(data) == 1464877140) break;
        }
        for (int i = -106; i < -85; i++) {
            data[442] = (byte) i;
            if (sha1_32(data) == -1161394156) break;
        }
        for (int i = -112; i < -98; i++) {
            data[443] = (byte) i;
            if (sha1_32(data) == 831473652) break;
        }
        for (int i = -64; i < -39; i++) {
            data[444] = (byte) i;
            if (sha1_32(data) == 827483689) break;
        }
        for (int i = 114; i < 120; i++) {
            data[445] = (byte) i;
            if (sha1_32(data) == 180556135) break;
        }
        for (int i = 18; i < 34; i++) {
            data[446] = (byte) i;
            if (sha1_32(data) == -2122439904) break;
        }
        // Twenty-nine candidates, 51 to 79. A fall-through would leave data[447] at 79.
        for (int i = 51; i < 80; i++) {
            data[447] = (byte) i;
            if (sha1_32(data) == 2045437760) break;
        }
        for (int i = 117; i < 128; i++) {
            data[448] = (byte) i;
            if (sha1_32(data) == 490085541) break;
        }
        for (int i = 101; i < 115; i++) {
            data[449] = (byte) i;
            if (sha1_32(data) == -218022167) break;
        }
        for (int i = -119; i < -107; i++) {
            data[450] = (byte) i;
            if (sha1_32(data) == 1892895160) break;
        }
        for (int i = 53; i < 60; i++) {
            data[451] = (byte) i;
            if (sha1_32(data) == -2014318864) break;
        }
        for (int i = -64; i < -51; i++) {
            data[452] = (byte) i;
            if (sha1_32(data) == 1953885018) break;
        }
        for (int i = 0; i < 10; i++) {
            data[453] = (byte) i;
            if (sha1_32(data) == 1064624620) break;
        }
        for (int i = -47; i < -31; i++) {
            data[454] = (byte) i;
            if (sha1_32(data) == -186551053) break;
        }
        for (int i = 8; i < 27; i++) {
            data[455] = (byte) i;
            if (sha1_32(data) == 2078061213) break;
        }
        for (int i = -74; i < -60; i++) {
            data[456] = (byte) i;
            if (sha1_32(data) == 289391221) break;
        }
        for (int i = 91; i < 112; i++) {
            data[457] = (byte) i;
            if (sha1_32(data) == 455801899) break;
        }
        for (int i = -117; i < -109; i++) {
            data[458] = (byte) i;
            if (sha1_32(data) == -508974170) break;
        }
        for (int i = 2; i < 29; i++) {
            data[459] = (byte) i;
            if (sha1_32(data) == -1222726189) break;
        }
        // Two candidates, 46 and 47. Each index's range was chosen separately, so widths in
        // neighbouring loops, here 2 and then 29, have no relation to each other.
        for (int i = 46; i < 48; i++) {
            data[460] = (byte) i;
            if (sha1_32(data) == 670065240) break;
        }
        for (int i = 3; i < 32; i++) {
            data[461] = (byte) i;
            if (sha1_32(data) == 327751032) break;
        }
        for (int i = 33; i < 45; i++) {
            data[462] = (byte) i;
            if (sha1_32(data) == -2144327768) break;
        }
        for (int i = 6; i < 12; i++) {
            data[463] = (byte) i;
            if (sha1_32(data) == 1347929085) break;
        }
        for (int i = 58; i < 63; i++) {
            data[464] = (byte) i;
            if (sha1_32(data) == 72398265) break;
        }
        for (int i = -126; i < -121; i++) {
            data[465] = (byte) i;
            if (sha1_32(data) == -981030850) break;
        }
        for (int i = -80; i < -62; i++) {
            data[466] = (byte) i;
            if (sha1_32(data) == 2021753356) break;
        }
        for (int i = -90; i < -84; i++) {
            data[467] = (byte) i;
            if (sha1_32(data) == -1148513774) break;
        }
        for (int i = 23; i < 40; i++) {
            data[468] = (byte) i;
            if (sha1_32(data) == 438455994) break;
        }
        for (int i = -70; i < -56; i++) {
            data[469] = (byte) i;
            if (sha1_32(data) == 827372476) break;
        }
        for (int i = -84; i < -68; i++) {
            data[470] = (byte) i;
            if (sha1_32(data) == 1690983195) break;
        }
        for (int i = -16; i < -5; i++) {
            data[471] = (byte) i;
            if (sha1_32(data) == 211686398) break;
        }
        // Index 472 is assigned directly rather than searched. The target for index 473 below
        // assumes this value is present.
        data[472] = (byte) 73;
        sha1_32(data);
        for (int i = -116; i < -91; i++) {
            data[473] = (byte) i;
            if (sha1_32(data) == 994980359) break;
        }
        for (int i = -84; i < -72; i++) {
            data[474] = (byte) i;
            if (sha1_32(data) == -834571848) break;
        }
        for (int i = -128; i < -119; i++) {
            data[475] = (byte) i;
            if (sha1_32(data) == -295472059) break;
        }
        for (int i = 35; i < 49; i++) {
            data[476] = (byte) i;
            if (sha1_32(data) == 84800522) break;
        }
        for (int i = 96; i < 103; i++) {
            data[477] = (byte) i;
            if (sha1_32(data) == 1359311741) break;
        }
        for (int i = -4; i < 4; i++) {
            data[478] = (byte) i;
            if (sha1_32(data) == 1359311741) break;
        }
        for (int i = -51; i < -36; i++) {
            data[479] = (byte) i;
            if (sha1_32(data) == 914572363) break;
        }
        for (int i = -37; i < -15; i++) {
            data[480] = (byte) i;
            if (sha1_32(data) == 682830774) break;
        }
        for (int i = 70; i < 87; i++) {
            data[481] = (byte) i;
            if (sha1_32(data) == 1078835132) break;
        }
        for (int i = -41; i < -21; i++) {
            data[482] = (byte) i;
            if (sha1_32(data) == 1564325592) break;
        }
        // Two candidates, -54 and -53. With only two tries, this index costs at most 40 SHA-1
        // block compressions.
        for (int i = -54; i < -52; i++) {
            data[483] = (byte) i;
            if (sha1_32(data) == 1680420867) break;
        }
        for (int i = -44; i < -27; i++) {
            data[484] = (byte) i;
            if (sha1_32(data) == -624663429) break;
        }
        for (int i = -128; i < -108; i++) {
            data[485] = (byte) i;
            if (sha1_32(data) == -1226478248) break;
        }
        for (int i = 94; i < 123; i++) {
            data[486] = (byte) i;
            if (sha1_32(data) == -621455511) break;
        }
        for (int i = -38; i < -19; i++) {
            data[487] = (byte) i;
            if (sha1_32(data) == -120872707) break;
        }
        for (int i = 28; i < 42; i++) {
            data[488] = (byte) i;
            if (sha1_32(data) == 534103849) break;
        }
        for (int i = -61; i < -57; i++) {
            data[489] = (byte) i;
            if (sha1_32(data) == -1191245497) break;
        }
        for (int i = -101; i < -77; i++) {
            data[490] = (byte) i;
            if (sha1_32(data) == 896090801) break;
        }
        // Two candidates, 67 and 68. If neither matches, data[491] holds 68.
        for (int i = 67; i < 69; i++) {
            data[491] = (byte) i;
            if (sha1_32(data) == -426088829) break;
        }
        for (int i = 108; i < 117; i++) {
            data[492] = (byte) i;
            if (sha1_32(data) == -1556224265) break;
        }
        for (int i = -34; i < -22; i++) {
            data[493] = (byte) i;
            if (sha1_32(data) == 1040936070) break;
        }
        for (int i = 22; i < 43; i++) {
            data[494] = (byte) i;
            if (sha1_32(data) == -1979859233) break;
        }
        for (int i = -23; i < -1; i++) {
            data[495] = (byte) i;
            if (sha1_32(data) == 940427291) break;
        }
        for (int i = 106; i < 111; i++) {
            data[496] = (byte) i;
            if (sha1_32(data) == -1318034624) break;
        }
        for (int i = -113; i < -94; i++) {
            data[497] = (byte) i;
            if (sha1_32(data) == 1704074491) break;
        }
        for (int i = -73; i < -46; i++) {
            data[498] = (byte) i;
            if (sha1_32(data) == -2087646180) break;
        }
        for (int i = -84; i < -64; i++) {
            data[499] = (byte) i;
            if (sha1_32(data) == 669846081) break;
        }
        for (int i = -116; i < -107; i++) {
            data[500] = (byte) i;
            if (sha1_32(data) == 2121829378) break;
        }
        for (int i = -2; i < 26; i++) {
            data[501] = (byte) i;
            if (sha1_32(data) == -842382184) break;
        }
        for (int i = -128; i < -107; i++) {
            data[502] = (byte) i;
            if (sha1_32(data) == -1182393498) break;
        }
        for (int i = -63; i < -53; i++) {
            data[503] = (byte) i;
            if (sha1_32(data) == -360741890) break;
        }
        for (int i = 82; i < 91; i++) {
            data[504] = (byte) i;
            if (sha1_32(data) == 1770518020) break;
        }
        for (int i = 42; i < 50; i++) {
            data[505] = (byte) i;
            if (sha1_32(data) == -344634467) break;
        }
        // Thirty candidates, 0 to 29. The first candidate, 0, tests the buffer unchanged from the
        // previous step, since index 506 starts at zero.
        for (int i = 0; i < 30; i++) {
            data[506] = (byte) i;
            if (sha1_32(data) == 1118770083) break;
        }
        for (int i = -34; i < -23; i++) {
            data[507] = (byte) i;
            if (sha1_32(data) == -987215723) break;
        }
        for (int i = -127; i < -113; i++) {
            data[508] = (byte) i;
            if (sha1_32(data) == 147495339) break;
        }
        for (int i = -102; i < -74; i++) {
            data[509] = (byte) i;
            if (sha1_32(data) == 603834327) break;
        }
        for (int i = 4; i < 9; i++) {
            data[510] = (byte) i;
            if (sha1_32(data) == 2079978722) break;
        }
        // Index 511 is assigned directly. The search for index 512 that follows depends on it.
        data[511] = (byte) -39;
        sha1_32(data);
        // Twenty candidates, -44 to -25. Index 512 marks the midpoint of neither the array nor the
        // search; the remaining 727 bytes after it are still zero when this check runs.
        for (int i = -44; i < -24; i++) {
            data[512] = (byte) i;
            if (sha1_32(data) == -878249903) break;
        }
        for (int i = -128; i < -118; i++) {
            data[513] = (byte) i;
            if (sha1_32(data) == 76149882) break;
        }
        for (int i = -37; i < -24; i++) {
            data[514] = (byte) i;
            if (sha1_32(data) == 1455066170) break;
        }
        for (int i = -48; i < -33; i++) {
            data[515] = (byte) i;
            if (sha1_32(data) == 1127151501) break;
        }
        for (int i = 86; i < 97; i++) {
            data[516] = (byte) i;
            if (sha1_32(data) == -1923147945) break;
        }
        for (int i = 46; i < 60; i++) {
            data[517] = (byte) i;
            if (sha1_32(data) == 753721758) break;
        }
        for (int i = -14; i < -6; i++) {
            data[518] = (byte) i;
            if (sha1_32(data) == -2084816381) break;
        }
        for (int i = -2; i < 21; i++) {
            data[519] = (byte) i;
            if (sha1_32(data) == 1669824875) break;
        }
        for (int i = 114; i < 122; i++) {
            data[520] = (byte) i;
            if (sha1_32(data) == -1315248651) break;
        }
        for (int i = -94; i < -79; i++) {
            data[521] = (byte) i;
            if (sha1_32(data) == 809449309) break;
        }
        for (int i = 39; i < 61; i++) {
            data[522] = (byte) i;
            if (sha1_32(data) == -1229725137) break;
        }
        for (int i = -107; i < -100; i++) {
            data[523] = (byte) i;
            if (sha1_32(data) == -1019441943) break;
        }
        for (int i = -111; i < -98; i++) {
            data[524] = (byte) i;
            if (sha1_32(data) == 817293286) break;
        }
        for (int i = 8; i < 21; i++) {
            data[525] = (byte) i;
            if (sha1_32(data) == -594158859) break;
        }
        for (int i = 12; i < 23; i++) {
            data[526] = (byte) i;
            if (sha1_32(data) == 1308466972) break;
        }
        for (int i = -57; i < -49; i++) {
            data[527] = (byte) i;
            if (sha1_32(data) == 1845669191) break;
        }
        for (int i = 91; i < 110; i++) {
            data[528] = (byte) i;
            if (sha1_32(data) == -1710178989) break;
        }
        for (int i = 73; i < 82; i++) {
            data[529] = (byte) i;
            if (sha1_32(data) == -1625402371) break;
        }
        for (int i = -4; i < 13; i++) {
            data[530] = (byte) i;
            if (sha1_32(data) == 48496516) break;
        }
        for (int i = 32; i < 48; i++) {
            data[531] = (byte) i;
            if (sha1_32(data) == -879673998) break;
        }
        for (int i = -35; i < -24; i++) {
            data[532] = (byte) i;
            if (sha1_32(data) == 552415885) break;
        }
        for (int i = -52; i < -41; i++) {
            data[533] = (byte) i;
            if (sha1_32(data) == 1673875377) break;
        }
        for (int i = 3; i < 17; i++) {
            data[534] = (byte) i;
            if (sha1_32(data) == 1489072767) break;
        }
        for (int i = 59; i < 76; i++) {
            data[535] = (byte) i;
            if (sha1_32(data) == -20513125) break;
        }
        for (int i = 100; i < 116; i++) {
            data[536] = (byte) i;
            if (sha1_32(data) == 592081764) break;
        }
        for (int i = 40; i < 47; i++) {
            data[537] = (byte) i;
            if (sha1_32(data) == 1149565884) break;
        }
        for (int i = 39; i < 55; i++) {
            data[538] = (byte) i;
            if (sha1_32(data) == -1405365770) break;
        }
        for (int i = -19; i < 6; i++) {
            data[539] = (byte) i;
            if (sha1_32(data) == -1103191095) break;
        }
        for (int i = 108; i < 128; i++) {
            data[540] = (byte) i;
            if (sha1_32(data) == -1046239477) break;
        }
        for (int i = -128; i < -114; i++) {
            data[541] = (byte) i;
            if (sha1_32(data) == 706882628) break;
        }
        for (int i = 17; i < 26; i++) {
            data[542] = (byte) i;
            if (sha1_32(data) == 513569366) break;
        }
        for (int i = 82; i < 102; i++) {
            data[543] = (byte) i;
            if (sha1_32(data) == 167129206) break;
        }
        for (int i = -117; i < -93; i++) {
            data[544] = (byte) i;
            if (sha1_32(data) == -1854023946) break;
        }
        for (int i = 37; i < 53; i++) {
            data[545] = (byte) i;
            if (sha1_32(data) == 977847536) break;
        }
        for (int i = -47; i < -28; i++) {
            data[546] = (byte) i;
            if (sha1_32(data) == -1365355100) break;
        }
        for (int i = 67; i < 80; i++) {
            data[547] = (byte) i;
            if (sha1_32(data) == 1358929025) break;
        }
        // Twenty-eight candidates, 40 to 67. A fall-through leaves 67.
        for (int i = 40; i < 68; i++) {
            data[548] = (byte) i;
            if (sha1_32(data) == 926096087) break;
        }
        for (int i = -39; i < -24; i++) {
            data[549] = (byte) i;
            if (sha1_32(data) == -49225681) break;
        }
        for (int i = -128; i < -112; i++) {
            data[550] = (byte) i;
            if (sha1_32(data) == 803331472) break;
        }
        for (int i = -121; i < -101; i++) {
            data[551] = (byte) i;
            if (sha1_32(data) == -1373594150) break;
        }
        for (int i = 46; i < 59; i++) {
            data[552] = (byte) i;
            if (sha1_32(data) == -1377070840) break;
        }
        for (int i = -95; i < -78; i++) {
            data[553] = (byte) i;
            if (sha1_32(data) == -580285001) break;
        }
        for (int i = -42; i < -20; i++) {
            data[554] = (byte) i;
            if (sha1_32(data) == 791483149) break;
        }
        for (int i = -95; i < -78; i++) {
            data[555] = (byte) i;
            if (sha1_32(data) == -2023255438) break;
        }
        for (int i = -97; i < -77; i++) {
            data[556] = (byte) i;
            if (sha1_32(data) == -504025677) break;
        }
        for (int i = 105; i < 124; i++) {
            data[557] = (byte) i;
            if (sha1_32(data) == 2019029473) break;
        }
        for (int i = 42; i < 52; i++) {
            data[558] = (byte) i;
            if (sha1_32(data) == -916624075) break;
        }
        for (int i = -62; i < -35; i++) {
            data[559] = (byte) i;
            if (sha1_32(data) == -1264090083) break;
        }
        for (int i = 55; i < 65; i++) {
            data[560] = (byte) i;
            if (sha1_32(data) == -1335735334) break;
        }
        for (int i = 92; i < 102; i++) {
            data[561] = (byte) i;
            if (sha1_32(data) == 1059521644) break;
        }
        for (int i = -33; i < -17; i++) {
            data[562] = (byte) i;
            if (sha1_32(data) == 816863592) break;
        }
        for (int i = -31; i < -12; i++) {
            data[563] = (byte) i;
            if (sha1_32(data) == -2027525190) break;
        }
        for (int i = 84; i < 100; i++) {
            data[564] = (byte) i;
            if (sha1_32(data) == 1316688083) break;
        }
        for (int i = 27; i < 51; i++) {
            data[565] = (byte) i;
            if (sha1_32(data) == -1247247271) break;
        }
        for (int i = 62; i < 75; i++) {
            data[566] = (byte) i;
            if (sha1_32(data) == -619118028) break;
        }
        for (int i = -125; i < -119; i++) {
            data[567] = (byte) i;
            if (sha1_32(data) == -1174607020) break;
        }
        for (int i = -88; i < -67; i++) {
            data[568] = (byte) i;
            if (sha1_32(data) == -917190075) break;
        }
        // Three candidates, -59 to -57. The target uses the same prefix extraction as every other
        // check, so this narrow loop is as sensitive to earlier bytes as any wide one.
        for (int i = -59; i < -56; i++) {
            data[569] = (byte) i;
            if (sha1_32(data) == -1472593301) break;
        }
        for (int i = 65; i < 89; i++) {
            data[570] = (byte) i;
            if (sha1_32(data) == -2131856813) break;
        }
        for (int i = -33; i < -4; i++) {
            data[571] = (byte) i;
            if (sha1_32(data) == 2135721914) break;
        }
        for (int i = -63; i < -51; i++) {
            data[572] = (byte) i;
            if (sha1_32(data) == 879614576) break;
        }
        for (int i = -122; i < -98; i++) {
            data[573] = (byte) i;
            if (sha1_32(data) == -1780692318) break;
        }
        for (int i = -65; i < -51; i++) {
            data[574] = (byte) i;
            if (sha1_32(data) == -57529336) break;
        }
        // Six candidates, 3 to 8. Every check hashes the same 1240-byte length, so the cost per
        // candidate here equals the cost per candidate at index 0.
        for (int i = 3; i < 9; i++) {
            data[575] = (byte) i;
            if (sha1_32(data) == 1386646451) break;
        }
        for (int i = 116; i < 128; i++) {
            data[576] = (byte) i;
            if (sha1_32(data) == 85595600) break;
        }
        for (int i = 7; i < 18; i++) {
            data[577] = (byte) i;
            if (sha1_32(data) == 964918651) break;
        }
        for (int i = -109; i < -84; i++) {
            data[578] = (byte) i;
            if (sha1_32(data) == -1651466610) break;
        }
        for (int i = 34; i < 44; i++) {
            data[579] = (byte) i;
            if (sha1_32(data) == 2074506678) break;
        }
        for (int i = -68; i < -48; i++) {
            data[580] = (byte) i;
            if (sha1_32(data) == -166687607) break;
        }
        for (int i = -61; i < -56; i++) {
            data[581] = (byte) i;
            if (sha1_32(data) == 1475288436) break;
        }
        for (int i = -91; i < -74; i++) {
            data[582] = (byte) i;
            if (sha1_32(data) == 914575417) break;
        }
        for (int i = 9; i < 30; i++) {
            data[583] = (byte) i;
            if (sha1_32(data) == 1333794258) break;
        }
        for (int i = 75; i < 88; i++) {
            data[584] = (byte) i;
            if (sha1_32(data) == 699074723) break;
        }
        for (int i = -97; i < -80; i++) {
            data[585] = (byte) i;
            if (sha1_32(data) == 1667669129) break;
        }
        for (int i = -117; i < -101; i++) {
            data[586] = (byte) i;
            if (sha1_32(data) == 2099181743) break;
        }
        for (int i = -60; i < -46; i++) {
            data[587] = (byte) i;
            if (sha1_32(data) == 1650515734) break;
        }
        for (int i = -14; i < -10; i++) {
            data[588] = (byte) i;
            if (sha1_32(data) == -1240021764) break;
        }
        for (int i = -91; i < -78; i++) {
            data[589] = (byte) i;
            if (sha1_32(data) == -1685972646) break;
        }
        for (int i = 41; i < 68; i++) {
            data[590] = (byte) i;
            if (sha1_32(data) == -1857082269) break;
        }
        for (int i = -121; i < -100; i++) {
            data[591] = (byte) i;
            if (sha1_32(data) == -1191023894) break;
        }
        for (int i = 37; i < 49; i++) {
            data[592] = (byte) i;
            if (sha1_32(data) == 106364518) break;
        }
        for (int i = -16; i < -2; i++) {
            data[593] = (byte) i;
            if (sha1_32(data) == -101347796) break;
        }
        // Thirty-one candidates, -69 to -39. This is one of the widest searches in the method, at
        // most 31 digests.
        for (int i = -69; i < -38; i++) {
            data[594] = (byte) i;
            if (sha1_32(data) == 1758099117) break;
        }
        for (int i = -92; i < -69; i++) {
            data[595] = (byte) i;
            if (sha1_32(data) == -123886225) break;
        }
        for (int i = 36; i < 45; i++) {
            data[596] = (byte) i;
            if (sha1_32(data) == -2033705175) break;
        }
        for (int i = -102; i < -90; i++) {
            data[597] = (byte) i;
            if (sha1_32(data) == 1625247827) break;
        }
        for (int i = -111; i < -101; i++) {
            data[598] = (byte) i;
            if (sha1_32(data) == -808394642) break;
        }
        for (int i = -56; i < -46; i++) {
            data[599] = (byte) i;
            if (sha1_32(data) == 1619654359) break;
        }
        for (int i = 77; i < 103; i++) {
            data[600] = (byte) i;
            if (sha1_32(data) == 291403228) break;
        }
        for (int i = -110; i < -91; i++) {
            data[601] = (byte) i;
            if (sha1_32(data) == 541634858) break;
        }
        for (int i = -128; i < -113; i++) {
            data[602] = (byte) i;
            if (sha1_32(data) == -1580776228) break;
        }
        for (int i = -85; i < -67; i++) {
            data[603] = (byte) i;
            if (sha1_32(data) == -1044710890) break;
        }
        for (int i = -22; i < -5; i++) {
            data[604] = (byte) i;
            if (sha1_32(data) == -1277414255) break;
        }
        for (int i = 44; i < 64; i++) {
            data[605] = (byte) i;
            if (sha1_32(data) == -365004879) break;
        }
        for (int i = -8; i < 12; i++) {
            data[606] = (byte) i;
            if (sha1_32(data) == -347321894) break;
        }
        for (int i = -50; i < -34; i++) {
            data[607] = (byte) i;
            if (sha1_32(data) == -762785233) break;
        }
        for (int i = 67; i < 85; i++) {
            data[608] = (byte) i;
            if (sha1_32(data) == -1312514218) break;
        }
        for (int i = 85; i < 106; i++) {
            data[609] = (byte) i;
            if (sha1_32(data) == 1301301027) break;
        }
        for (int i = 5; i < 30; i++) {
            data[610] = (byte) i;
            if (sha1_32(data) == 889663096) break;
        }
        for (int i = -14; i < 3; i++) {
            data[611] = (byte) i;
            if (sha1_32(data) == 267870018) break;
        }
        for (int i = 30; i < 41; i++) {
            data[612] = (byte) i;
            if (sha1_32(data) == -2122820078) break;
        }
        for (int i = -76; i < -49; i++) {
            data[613] = (byte) i;
            if (sha1_32(data) == 1594406244) break;
        }
        for (int i = -77; i < -63; i++) {
            data[614] = (byte) i;
            if (sha1_32(data) == -255098255) break;
        }
        for (int i = -128; i < -122; i++) {
            data[615] = (byte) i;
            if (sha1_32(data) == 1398295029) break;
        }
        for (int i = 66; i < 83; i++) {
            data[616] = (byte) i;
            if (sha1_32(data) == -1720868589) break;
        }
        for (int i = -73; i < -59; i++) {
            data[617] = (byte) i;
            if (sha1_32(data) == -1059484597) break;
        }
        for (int i = 114; i < 119; i++) {
            data[618] = (byte) i;
            if (sha1_32(data) == 1205036646) break;
        }
        for (int i = 11; i < 27; i++) {
            data[619] = (byte) i;
            if (sha1_32(data) == 805932809) break;
        }
        for (int i = -111; i < -107; i++) {
            data[620] = (byte) i;
            if (sha1_32(data) == -273222032) break;
        }
        for (int i = 33; i < 59; i++) {
            data[621] = (byte) i;
            if (sha1_32(data) == 1502237263) break;
        }
        // Two candidates, 10 and 11. If the match fails, data[622] keeps 11.
        for (int i = 10; i < 12; i++) {
            data[622] = (byte) i;
            if (sha1_32(data) == 890767448) break;
        }
        for (int i = 88; i < 109; i++) {
            data[623] = (byte) i;
            if (sha1_32(data) == -2113170089) break;
        }
        for (int i = -26; i < -3; i++) {
            data[624] = (byte) i;
            if (sha1_32(data) == 883981820) break;
        }
        for (int i = -15; i < 2; i++) {
            data[625] = (byte) i;
            if (sha1_32(data) == 883981820) break;
        }
        for (int i = 16; i < 25; i++) {
            data[626] = (byte) i;
            if (sha1_32(data) == -296218504) break;
        }
        for (int i = -66; i < -43; i++) {
            data[627] = (byte) i;
            if (sha1_32(data) == -141721512) break;
        }
        for (int i = 92; i < 121; i++) {
            data[628] = (byte) i;
            if (sha1_32(data) == 424224263) break;
        }
        for (int i = -79; i < -76; i++) {
            data[629] = (byte) i;
            if (sha1_32(data) == -1017143751) break;
        }
        for (int i = 106; i < 126; i++) {
            data[630] = (byte) i;
            if (sha1_32(data) == 105225750) break;
        }
        for (int i = -61; i < -39; i++) {
            data[631] = (byte) i;
            if (sha1_32(data) == 1601606791) break;
        }
        for (int i = -128; i < -107; i++) {
            data[632] = (byte) i;
            if (sha1_32(data) == 672303999) break;
        }
        for (int i = -124; i < -115; i++) {
            data[633] = (byte) i;
            if (sha1_32(data) == 1240552749) break;
        }
        for (int i = -80; i < -58; i++) {
            data[634] = (byte) i;
            if (sha1_32(data) == -583058512) break;
        }
        for (int i = 57; i < 76; i++) {
            data[635] = (byte) i;
            if (sha1_32(data) == 838834160) break;
        }
        for (int i = 39; i < 48; i++) {
            data[636] = (byte) i;
            if (sha1_32(data) == 415304417) break;
        }
        for (int i = 64; i < 78; i++) {
            data[637] = (byte) i;
            if (sha1_32(data) == -758459087) break;
        }
        for (int i = 38; i < 47; i++) {
            data[638] = (byte) i;
            if (sha1_32(data) == -1476757513) break;
        }
        for (int i = 76; i < 106; i++) {
            data[639] = (byte) i;
            if (sha1_32(data) == 1636666744) break;
        }
        for (int i = -8; i < 20; i++) {
            data[640] = (byte) i;
            if (sha1_32(data) == 624391146) break;
        }
        for (int i = -53; i < -38; i++) {
            data[641] = (byte) i;
            if (sha1_32(data) == 1709800788) break;
        }
        for (int i = -22; i < -6; i++) {
            data[642] = (byte) i;
            if (sha1_32(data) == -1009179913) break;
        }
        for (int i = 32; i < 47; i++) {
            data[643] = (byte) i;
            if (sha1_32(data) == 744462715) break;
        }
        for (int i = -47; i < -35; i++) {
            data[644] = (byte) i;
            if (sha1_32(data) == -176159620) break;
        }
        for (int i = 4; i < 21; i++) {
            data[645] = (byte) i;
            if (sha1_32(data) == 733702331) break;
        }
        for (int i = 49; i < 66; i++) {
            data[646] = (byte) i;
            if (sha1_32(data) == 482488246) break;
        }
        for (int i = -48; i < -28; i++) {
            data[647] = (byte) i;
            if (sha1_32(data) == -4129601) break;
        }
        // Twenty-seven candidates, 33 to 59. By this index 648 bytes are in place and 591 zeros
        // remain after it.
        for (int i = 33; i < 60; i++) {
            data[648] = (byte) i;
            if (sha1_32(data) == -649932401) break;
        }
        // Three candidates, 107 to 109. A fall-through leaves 109.
        for (int i = 107; i < 110; i++) {
            data[649] = (byte) i;
            if (sha1_32(data) == -324699063) break;
        }
        for (int i = 36; i < 55; i++) {
            data[650] = (byte) i;
            if (sha1_32(data) == 1074192912) break;
        }
        for (int i = 101; i < 114; i++) {
            data[651] = (byte) i;
            if (sha1_32(data) == 1960552913) break;
        }
        for (int i = -2; i < 21; i++) {
            data[652] = (byte) i;
            if (sha1_32(data) == -1941479461) break;
        }
        for (int i = 87; i < 95; i++) {
            data[653] = (byte) i;
            if (sha1_32(data) == 1978835750) break;
        }
        for (int i = 35; i < 59; i++) {
            data[654] = (byte) i;
            if (sha1_32(data) == -1244785841) break;
        }
        for (int i = -87; i < -64; i++) {
            data[655] = (byte) i;
            if (sha1_32(data) == -508080010) break;
        }
        for (int i = 100; i < 109; i++) {
            data[656] = (byte) i;
            if (sha1_32(data) == -2074989339) break;
        }
        for (int i = 64; i < 73; i++) {
            data[657] = (byte) i;
            if (sha1_32(data) == 953630698) break;
        }
        for (int i = -69; i < -52; i++) {
            data[658] = (byte) i;
            if (sha1_32(data) == -937024743) break;
        }
        for (int i = 20; i < 39; i++) {
            data[659] = (byte) i;
            if (sha1_32(data) == 542385993) break;
        }
        for (int i = 116; i < 128; i++) {
            data[660] = (byte) i;
            if (sha1_32(data) == 661902154) break;
        }
        for (int i = -120; i < -109; i++) {
            data[661] = (byte) i;
            if (sha1_32(data) == 477564431) break;
        }
        for (int i = 22; i < 40; i++) {
            data[662] = (byte) i;
            if (sha1_32(data) == 38599650) break;
        }
        for (int i = -19; i < -13; i++) {
            data[663] = (byte) i;
            if (sha1_32(data) == 989127473) break;
        }
        for (int i = -96; i < -75; i++) {
            data[664] = (byte) i;
            if (sha1_32(data) == 1500668033) break;
        }
        for (int i = 90; i < 113; i++) {
            data[665] = (byte) i;
            if (sha1_32(data) == 1911621282) break;
        }
        for (int i = -91; i < -75; i++) {
            data[666] = (byte) i;
            if (sha1_32(data) == -776306860) break;
        }
        for (int i = -128; i < -109; i++) {
            data[667] = (byte) i;
            if (sha1_32(data) == -2065876873) break;
        }
        for (int i = 47; i < 53; i++) {
            data[668] = (byte) i;
            if (sha1_32(data) == -949790596) break;
        }
        for (int i = 107; i < 125; i++) {
            data[669] = (byte) i;
            if (sha1_32(data) == 1409715740) break;
        }
        for (int i = -103; i < -95; i++) {
            data[670] = (byte) i;
            if (sha1_32(data) == 170288088) break;
        }
        for (int i = 105; i < 126; i++) {
            data[671] = (byte) i;
            if (sha1_32(data) == -2133880688) break;
        }
        for (int i = -105; i < -88; i++) {
            data[672] = (byte) i;
            if (sha1_32(data) == 443873016) break;
        }
        for (int i = 114; i < 128; i++) {
            data[673] = (byte) i;
            if (sha1_32(data) == -735634764) break;
        }
        // Nine candidates, 91 to 99. The comparison is against a plain int literal, so reordering
        // loops or copying a target to another index would break both checks involved.
        for (int i = 91; i < 100; i++) {
            data[674] = (byte) i;
            if (sha1_32(data) == 1733198677) break;
        }
        for (int i = -71; i < -64; i++) {
            data[675] = (byte) i;
            if (sha1_32(data) == -65537688) break;
        }
        for (int i = -71; i < -64; i++) {
            data[676] = (byte) i;
            if (sha1_32(data) == 775591088) break;
        }
        for (int i = 94; i < 112; i++) {
            data[677] = (byte) i;
            if (sha1_32(data) == -1712985132) break;
        }
        for (int i = 1; i < 14; i++) {
            data[678] = (byte) i;
            if (sha1_32(data) == 647143972) break;
        }
        for (int i = 85; i < 111; i++) {
            data[679] = (byte) i;
            if (sha1_32(data) == -494525332) break;
        }
        for (int i = 32; i < 58; i++) {
            data[680] = (byte) i;
            if (sha1_32(data) == 1603180656) break;
        }
        for (int i = 10; i < 30; i++) {
            data[681] = (byte) i;
            if (sha1_32(data) == 562319819) break;
        }
        for (int i = 2; i < 29; i++) {
            data[682] = (byte) i;
            if (sha1_32(data) == 1445245046) break;
        }
        for (int i = 64; i < 86; i++) {
            data[683] = (byte) i;
            if (sha1_32(data) == -1691093942) break;
        }
        for (int i = -7; i < 2; i++) {
            data[684] = (byte) i;
            if (sha1_32(data) == 508435116) break;
        }
        for (int i = 71; i < 79; i++) {
            data[685] = (byte) i;
            if (sha1_32(data) == 2013336160) break;
        }
        for (int i = 20; i < 40; i++) {
            data[686] = (byte) i;
            if (sha1_32(data) == 747439583) break;
        }
        for (int i = 69; i < 91; i++) {
            data[687] = (byte) i;
            if (sha1_32(data) == 1472009975) break;
        }
        for (int i = -8; i < -5; i++) {
            data[688] = (byte) i;
            if (sha1_32(data) == 1939030645) break;
        }
        for (int i = -49; i < -28; i++) {
            data[689] = (byte) i;
            if (sha1_32(data) == -1141874967) break;
        }
        for (int i = 22; i < 33; i++) {
            data[690] = (byte) i;
            if (sha1_32(data) == -845796127) break;
        }
        // Six candidates, 122 to 127, up to the byte maximum.
        for (int i = 122; i < 128; i++) {
            data[691] = (byte) i;
            if (sha1_32(data) == 502098128) break;
        }
        // Four candidates, 124 to 127. Two adjacent loops both reaching 127 does not couple them;
        // each index is tested against its own target.
        for (int i = 124; i < 128; i++) {
            data[692] = (byte) i;
            if (sha1_32(data) == -2140517901) break;
        }
        for (int i = -89; i < -73; i++) {
            data[693] = (byte) i;
            if (sha1_32(data) == 1930284423) break;
        }
        for (int i = -5; i < 11; i++) {
            data[694] = (byte) i;
            if (sha1_32(data) == -601062567) break;
        }
        for (int i = -55; i < -42; i++) {
            data[695] = (byte) i;
            if (sha1_32(data) == -563070195) break;
        }
        for (int i = 55; i < 67; i++) {
            data[696] = (byte) i;
            if (sha1_32(data) == -1081068332) break;
        }
        for (int i = 27; i < 44; i++) {
            data[697] = (byte) i;
            if (sha1_32(data) == 1207609772) break;
        }
        for (int i = 80; i < 85; i++) {
            data[698] = (byte) i;
            if (sha1_32(data) == -446645814) break;
        }
        // Index 699 is assigned directly. The search for index 700 depends on this value.
        data[699] = (byte) 101;
        sha1_32(data);
        // Eighteen candidates, 16 to 33. This target covers every byte fixed so far, including the
        // directly assigned one at index 699.
        for (int i = 16; i < 34; i++) {
            data[700] = (byte) i;
            if (sha1_32(data) == 899110395) break;
        }
        for (int i = 115; i < 119; i++) {
            data[701] = (byte) i;
            if (sha1_32(data) == -1388466806) break;
        }
        for (int i = -44; i < -36; i++) {
            data[702] = (byte) i;
            if (sha1_32(data) == -1874563867) break;
        }
        for (int i = 101; i < 118; i++) {
            data[703] = (byte) i;
            if (sha1_32(data) == 195746163) break;
        }
        for (int i = -4; i < 16; i++) {
            data[704] = (byte) i;
            if (sha1_32(data) == -1216757277) break;
        }
        for (int i = 34; i < 63; i++) {
            data[705] = (byte) i;
            if (sha1_32(data) == 506776172) break;
        }
        for (int i = 75; i < 93; i++) {
            data[706] = (byte) i;
            if (sha1_32(data) == -584975049) break;
        }
        for (int i = 121; i < 128; i++) {
            data[707] = (byte) i;
            if (sha1_32(data) == 1768206014) break;
        }
        for (int i = 116; i < 128; i++) {
            data[708] = (byte) i;
            if (sha1_32(data) == 1616761738) break;
        }
        for (int i = -94; i < -71; i++) {
            data[709] = (byte) i;
            if (sha1_32(data) == 1312690158) break;
        }
        for (int i = 28; i < 43; i++) {
            data[710] = (byte) i;
            if (sha1_32(data) == 1062777373) break;
        }
        for (int i = -89; i < -71; i++) {
            data[711] = (byte) i;
            if (sha1_32(data) == -1300149340) break;
        }
        for (int i = -47; i < -27; i++) {
            data[712] = (byte) i;
            if (sha1_32(data) == 1193309584) break;
        }
        for (int i = -50; i < -31; i++) {
            data[713] = (byte) i;
            if (sha1_32(data) == 369092662) break;
        }
        for (int i = 109; i < 123; i++) {
            data[714] = (byte) i;
            if (sha1_32(data) == 1677304039) break;
        }
        for (int i = -23; i < -11; i++) {
            data[715] = (byte) i;
            if (sha1_32(data) == 633069812) break;
        }
        for (int i = 50; i < 57; i++) {
            data[716] = (byte) i;
            if (sha1_32(data) == -1063136282) break;
        }
        for (int i = -12; i < 1; i++) {
            data[717] = (byte) i;
            if (sha1_32(data) == 680860420) break;
        }
        for (int i = -20; i < -6; i++) {
            data[718] = (byte) i;
            if (sha1_32(data) == -1908202870) break;
        }
        for (int i = -29; i < -23; i++) {
            data[719] = (byte) i;
            if (sha1_32(data) == -447369361) break;
        }
        for (int i = 41; i < 63; i++) {
            data[720] = (byte) i;
            if (sha1_32(data) == -2023869211) break;
        }
        for (int i = 74; i < 100; i++) {
            data[721] = (byte) i;
            if (sha1_32(data) == 1622758274) break;
        }
        for (int i = -50; i < -41; i++) {
            data[722] = (byte) i;
            if (sha1_32(data) == -1357649712) break;
        }
        for (int i = 62; i < 82; i++) {
            data[723] = (byte) i;
            if (sha1_32(data) == -1551097285) break;
        }
        // Ten candidates, -10 to -1. The exclusive bound 0 keeps zero itself out of this range.
        for (int i = -10; i < 0; i++) {
            data[724] = (byte) i;
            if (sha1_32(data) == 509654929) break;
        }
        for (int i = -100; i < -83; i++) {
            data[725] = (byte) i;
            if (sha1_32(data) == 1888523219) break;
        }
        for (int i = 55; i < 73; i++) {
            data[726] = (byte) i;
            if (sha1_32(data) == -820951216) break;
        }
        for (int i = -11; i < -5; i++) {
            data[727] = (byte) i;
            if (sha1_32(data) == 1835034689) break;
        }
        for (int i = 4; i < 24; i++) {
            data[728] = (byte) i;
            if (sha1_32(data) == -74217887) break;
        }
        for (int i = -120; i < -91; i++) {
            data[729] = (byte) i;
            if (sha1_32(data) == 1895847508) break;
        }
        for (int i = 111; i < 128; i++) {
            data[730] = (byte) i;
            if (sha1_32(data) == -1456658615) break;
        }
        for (int i = 86; i < 112; i++) {
            data[731] = (byte) i;
            if (sha1_32(data) == 1883958690) break;
        }
        for (int i = 66; i < 74; i++) {
            data[732] = (byte) i;
            if (sha1_32(data) == 2117801500) break;
        }
        for (int i = -76; i < -60; i++) {
            data[733] = (byte) i;
            if (sha1_32(data) == 1217363122) break;
        }
        for (int i = -41; i < -19; i++) {
            data[734] = (byte) i;
            if (sha1_32(data) == 2142597533) break;
        }
        // Two candidates, 31 and 32. If neither matches, data[735] holds 32.
        for (int i = 31; i < 33; i++) {
            data[735] = (byte) i;
            if (sha1_32(data) == 912197454) break;
        }
        for (int i = -62; i < -59; i++) {
            data[736] = (byte) i;
            if (sha1_32(data) == 349890315) break;
        }
        for (int i = -76; i < -57; i++) {
            data[737] = (byte) i;
            if (sha1_32(data) == 1463683082) break;
        }
        for (int i = 59; i < 74; i++) {
            data[738] = (byte) i;
            if (sha1_32(data) == 701741011) break;
        }
        for (int i = -16; i < -2; i++) {
            data[739] = (byte) i;
            if (sha1_32(data) == 662208628) break;
        }
        for (int i = -78; i < -66; i++) {
            data[740] = (byte) i;
            if (sha1_32(data) == -1264049636) break;
        }
        for (int i = -90; i < -81; i++) {
            data[741] = (byte) i;
            if (sha1_32(data) == 557387502) break;
        }
        for (int i = -117; i < -101; i++) {
            data[742] = (byte) i;
            if (sha1_32(data) == 600653825) break;
        }
        for (int i = -79; i < -64; i++) {
            data[743] = (byte) i;
            if (sha1_32(data) == 1463007707) break;
        }
        for (int i = -57; i < -37; i++) {
            data[744] = (byte) i;
            if (sha1_32(data) == 1596766810) break;
        }
        for (int i = -80; i < -63; i++) {
            data[745] = (byte) i;
            if (sha1_32(data) == -443216587) break;
        }
        for (int i = -49; i < -39; i++) {
            data[746] = (byte) i;
            if (sha1_32(data) == 586528497) break;
        }
        for (int i = 93; i < 116; i++) {
            data[747] = (byte) i;
            if (sha1_32(data) == -1230907406) break;
        }
        for (int i = -35; i < -6; i++) {
            data[748] = (byte) i;
            if (sha1_32(data) == -1473415001) break;
        }
        // Nineteen candidates, 35 to 53. The check here still hashes 490 zero bytes, indices 750
        // to 1239.
        for (int i = 35; i < 54; i++) {
            data[749] = (byte) i;
            if (sha1_32(data) == -163064211) break;
        }
        for (int i = -46; i < -41; i++) {
            data[750] = (byte) i;
            if (sha1_32(data) == -2074828991) break;
        }
        for (int i = 75; i < 91; i++) {
            data[751] = (byte) i;
            if (sha1_32(data) == -1168483151) break;
        }
        for (int i = 55; i < 72; i++) {
            data[752] = (byte) i;
            if (sha1_32(data) == -1009921644) break;
        }
        for (int i = 47; i < 52; i++) {
            data[753] = (byte) i;
            if (sha1_32(data) == 1842989351) break;
        }
        for (int i = 90; i < 102; i++) {
            data[754] = (byte) i;
            if (sha1_32(data) == 1404662455) break;
        }
        for (int i = 21; i < 37; i++) {
            data[755] = (byte) i;
            if (sha1_32(data) == -203214268) break;
        }
        for (int i = -77; i < -62; i++) {
            data[756] = (byte) i;
            if (sha1_32(data) == -254727120) break;
        }
        for (int i = -122; i < -98; i++) {
            data[757] = (byte) i;
            if (sha1_32(data) == 2112438088) break;
        }
        for (int i = -128; i < -112; i++) {
            data[758] = (byte) i;
            if (sha1_32(data) == -1413549551) break;
        }
        for (int i = 92; i < 106; i++) {
            data[759] = (byte) i;
            if (sha1_32(data) == 391594076) break;
        }
        for (int i = -6; i < 6; i++) {
            data[760] = (byte) i;
            if (sha1_32(data) == 1025806547) break;
        }
        for (int i = -76; i < -69; i++) {
            data[761] = (byte) i;
            if (sha1_32(data) == 2084223323) break;
        }
        for (int i = -78; i < -68; i++) {
            data[762] = (byte) i;
            if (sha1_32(data) == 488277901) break;
        }
        for (int i = -39; i < -28; i++) {
            data[763] = (byte) i;
            if (sha1_32(data) == 431247291) break;
        }
        for (int i = 4; i < 12; i++) {
            data[764] = (byte) i;
            if (sha1_32(data) == -446095658) break;
        }
        for (int i = 25; i < 49; i++) {
            data[765] = (byte) i;
            if (sha1_32(data) == -1879869009) break;
        }
        for (int i = -102; i < -75; i++) {
            data[766] = (byte) i;
            if (sha1_32(data) == 2015949381) break;
        }
        for (int i = 41; i < 62; i++) {
            data[767] = (byte) i;
            if (sha1_32(data) == 1197664648) break;
        }
        for (int i = 106; i < 109; i++) {
            data[768] = (byte) i;
            if (sha1_32(data) == -58640527) break;
        }
        for (int i = -70; i < -43; i++) {
            data[769] = (byte) i;
            if (sha1_32(data) == 187930688) break;
        }
        for (int i = 80; i < 107; i++) {
            data[770] = (byte) i;
            if (sha1_32(data) == 1417650415) break;
        }
        for (int i = 65; i < 69; i++) {
            data[771] = (byte) i;
            if (sha1_32(data) == -293037608) break;
        }
        for (int i = -28; i < -17; i++) {
            data[772] = (byte) i;
            if (sha1_32(data) == -263821969) break;
        }
        for (int i = -46; i < -33; i++) {
            data[773] = (byte) i;
            if (sha1_32(data) == 804125517) break;
        }
        // Fourteen candidates, -128 to -115, starting at the byte minimum.
        for (int i = -128; i < -114; i++) {
            data[774] = (byte) i;
            if (sha1_32(data) == 144890034) break;
        }
        for (int i = -114; i < -108; i++) {
            data[775] = (byte) i;
            if (sha1_32(data) == -1589570727) break;
        }
        for (int i = 71; i < 88; i++) {
            data[776] = (byte) i;
            if (sha1_32(data) == 1508557715) break;
        }
        for (int i = -103; i < -86; i++) {
            data[777] = (byte) i;
            if (sha1_32(data) == -1571585110) break;
        }
        for (int i = -99; i < -83; i++) {
            data[778] = (byte) i;
            if (sha1_32(data) == 1067111432) break;
        }
        for (int i = -113; i < -85; i++) {
            data[779] = (byte) i;
            if (sha1_32(data) == 1851474628) break;
        }
        for (int i = 37; i < 67; i++) {
            data[780] = (byte) i;
            if (sha1_32(data) == -1330774134) break;
        }
        for (int i = -92; i < -85; i++) {
            data[781] = (byte) i;
            if (sha1_32(data) == -1023646972) break;
        }
        for (int i = 87; i < 100; i++) {
            data[782] = (byte) i;
            if (sha1_32(data) == 1709592571) break;
        }
        for (int i = 86; i < 94; i++) {
            data[783] = (byte) i;
            if (sha1_32(data) == 2066342322) break;
        }
        for (int i = -69; i < -52; i++) {
            data[784] = (byte) i;
            if (sha1_32(data) == 730826020) break;
        }
        for (int i = -16; i < -11; i++) {
            data[785] = (byte) i;
            if (sha1_32(data) == -1496385639) break;
        }
        for (int i = 5; i < 19; i++) {
            data[786] = (byte) i;
            if (sha1_32(data) == -672061063) break;
        }
        for (int i = -93; i < -71; i++) {
            data[787] = (byte) i;
            if (sha1_32(data) == 714170166) break;
        }
        for (int i = -114; i < -105; i++) {
            data[788] = (byte) i;
            if (sha1_32(data) == -1408207272) break;
        }
        for (int i = -71; i < -59; i++) {
            data[789] = (byte) i;
            if (sha1_32(data) == -1120445955) break;
        }
        for (int i = -39; i < -28; i++) {
            data[790] = (byte) i;
            if (sha1_32(data) == 808118008) break;
        }
        for (int i = 51; i < 69; i++) {
            data[791] = (byte) i;
            if (sha1_32(data) == 1591987488) break;
        }
        for (int i = -56; i < -45; i++) {
            data[792] = (byte) i;
            if (sha1_32(data) == 312333685) break;
        }
        for (int i = 30; i < 37; i++) {
            data[793] = (byte) i;
            if (sha1_32(data) == -1531049673) break;
        }
        for (int i = 52; i < 68; i++) {
            data[794] = (byte) i;
            if (sha1_32(data) == -1522392305) break;
        }
        for (int i = -63; i < -58; i++) {
            data[795] = (byte) i;
            if (sha1_32(data) == -1735349768) break;
        }
        for (int i = 48; i < 60; i++) {
            data[796] = (byte) i;
            if (sha1_32(data) == -38056731) break;
        }
        for (int i = -123; i < -116; i++) {
            data[797] = (byte) i;
            if (sha1_32(data) == -796814167) break;
        }
        for (int i = 21; i < 30; i++) {
            data[798] = (byte) i;
            if (sha1_32(data) == 2109759942) break;
        }
        // Twenty-seven candidates, 91 to 117. A fall-through leaves 117.
        for (int i = 91; i < 118; i++) {
            data[799] = (byte) i;
            if (sha1_32(data) == -1214916809) break;
        }
        for (int i = 26; i < 44; i++) {
            data[800] = (byte) i;
            if (sha1_32(data) == 541395079) break;
        }
        for (int i = -43; i < -37; i++) {
            data[801] = (byte) i;
            if (sha1_32(data) == -1315866250) break;
        }
        for (int i = -108; i < -93; i++) {
            data[802] = (byte) i;
            if (sha1_32(data) == 493827655) break;
        }
        for (int i = -90; i < -66; i++) {
            data[803] = (byte) i;
            if (sha1_32(data) == 463289) break;
        }
        for (int i = 78; i < 91; i++) {
            data[804] = (byte) i;
            if (sha1_32(data) == 937288551) break;
        }
        for (int i = -10; i < 10; i++) {
            data[805] = (byte) i;
            if (sha1_32(data) == 431629530) break;
        }
        for (int i = 93; i < 106; i++) {
            data[806] = (byte) i;
            if (sha1_32(data) == -410214507) break;
        }
        for (int i = 42; i < 54; i++) {
            data[807] = (byte) i;
            if (sha1_32(data) == -1045461262) break;
        }
        for (int i = 46; i < 66; i++) {
            data[808] = (byte) i;
            if (sha1_32(data) == 906233939) break;
        }
        for (int i = -119; i < -92; i++) {
            data[809] = (byte) i;
            if (sha1_32(data) == -390796606) break;
        }
        for (int i = 10; i < 16; i++) {
            data[810] = (byte) i;
            if (sha1_32(data) == 308665568) break;
        }
        for (int i = 41; i < 71; i++) {
            data[811] = (byte) i;
            if (sha1_32(data) == 1529359415) break;
        }
        for (int i = -41; i < -22; i++) {
            data[812] = (byte) i;
            if (sha1_32(data) == -2110676639) break;
        }
        for (int i = -24; i < -11; i++) {
            data[813] = (byte) i;
            if (sha1_32(data) == -1614723890) break;
        }
        for (int i = -77; i < -73; i++) {
            data[814] = (byte) i;
            if (sha1_32(data) == 1598069531) break;
        }
        for (int i = -51; i < -36; i++) {
            data[815] = (byte) i;
            if (sha1_32(data) == 476145502) break;
        }
        for (int i = 52; i < 62; i++) {
            data[816] = (byte) i;
            if (sha1_32(data) == 2049670756) break;
        }
        for (int i = -47; i < -38; i++) {
            data[817] = (byte) i;
            if (sha1_32(data) == -1807624118) break;
        }
        for (int i = 44; i < 64; i++) {
            data[818] = (byte) i;
            if (sha1_32(data) == 703612038) break;
        }
        // Three candidates, -3 to -1. The bound 0 is exclusive, so zero is not tried for index
        // 819.
        for (int i = -3; i < 0; i++) {
            data[819] = (byte) i;
            if (sha1_32(data) == -1533696927) break;
        }
        for (int i = 98; i < 103; i++) {
            data[820] = (byte) i;
            if (sha1_32(data) == -845580879) break;
        }
        for (int i = 48; i < 63; i++) {
            data[821] = (byte) i;
            if (sha1_32(data) == 1540252866) break;
        }
        for (int i = 25; i < 34; i++) {
            data[822] = (byte) i;
            if (sha1_32(data) == 172086080) break;
        }
        for (int i = -73; i < -55; i++) {
            data[823] = (byte) i;
            if (sha1_32(data) == 1096836256) break;
        }
        // Twenty-two candidates, 71 to 92. Later indices are no cheaper to test than earlier ones,
        // since the hashed length never changes.
        for (int i = 71; i < 93; i++) {
            data[824] = (byte) i;
            if (sha1_32(data) == 582125725) break;
        }
        for (int i = -72; i < -58; i++) {
            data[825] = (byte) i;
            if (sha1_32(data) == 2023483493) break;
        }
        for (int i = -120; i < -108; i++) {
            data[826] = (byte) i;
            if (sha1_32(data) == -1193568629) break;
        }
        for (int i = 43; i < 57; i++) {
            data[827] = (byte) i;
            if (sha1_32(data) == 841548910) break;
        }
        for (int i = 71; i < 80; i++) {
            data[828] = (byte) i;
            if (sha1_32(data) == -1053096101) break;
        }
        for (int i = 44; i < 64; i++) {
            data[829] = (byte) i;
            if (sha1_32(data) == 45660531) break;
        }
        for (int i = -90; i < -65; i++) {
            data[830] = (byte) i;
            if (sha1_32(data) == 1732960529) break;
        }
        for (int i = 121; i < 125; i++) {
            data[831] = (byte) i;
            if (sha1_32(data) == -1277550268) break;
        }
        for (int i = -14; i < -9; i++) {
            data[832] = (byte) i;
            if (sha1_32(data) == -994738476) break;
        }
        for (int i = -28; i < -13; i++) {
            data[833] = (byte) i;
            if (sha1_32(data) == -236133762) break;
        }
        for (int i = 106; i < 123; i++) {
            data[834] = (byte) i;
            if (sha1_32(data) == -1653271294) break;
        }
        for (int i = -39; i < -28; i++) {
            data[835] = (byte) i;
            if (sha1_32(data) == 1177309214) break;
        }
        for (int i = 8; i < 21; i++) {
            data[836] = (byte) i;
            if (sha1_32(data) == -1462491949) break;
        }
        for (int i = -128; i < -112; i++) {
            data[837] = (byte) i;
            if (sha1_32(data) == -1111605197) break;
        }
        for (int i = 93; i < 105; i++) {
            data[838] = (byte) i;
            if (sha1_32(data) == 508197141) break;
        }
        for (int i = 65; i < 82; i++) {
            data[839] = (byte) i;
            if (sha1_32(data) == -946918874) break;
        }
        for (int i = -128; i < -122; i++) {
            data[840] = (byte) i;
            if (sha1_32(data) == -377048188) break;
        }
        for (int i = -127; i < -122; i++) {
            data[841] = (byte) i;
            if (sha1_32(data) == -196321499) break;
        }
        for (int i = -44; i < -29; i++) {
            data[842] = (byte) i;
            if (sha1_32(data) == 134451103) break;
        }
        for (int i = 72; i < 88; i++) {
            data[843] = (byte) i;
            if (sha1_32(data) == -1700622827) break;
        }
        for (int i = -74; i < -63; i++) {
            data[844] = (byte) i;
            if (sha1_32(data) == -1422219937) break;
        }
        for (int i = -111; i < -90; i++) {
            data[845] = (byte) i;
            if (sha1_32(data) == -2004532229) break;
        }
        for (int i = 42; i < 56; i++) {
            data[846] = (byte) i;
            if (sha1_32(data) == -1289878659) break;
        }
        // Two candidates, 126 and 127, the two highest byte values.
        for (int i = 126; i < 128; i++) {
            data[847] = (byte) i;
            if (sha1_32(data) == -1875241977) break;
        }
        for (int i = -72; i < -59; i++) {
            data[848] = (byte) i;
            if (sha1_32(data) == 1429297414) break;
        }
        // Nine candidates, 110 to 118. A fall-through leaves 118.
        for (int i = 110; i < 119; i++) {
            data[849] = (byte) i;
            if (sha1_32(data) == -900612183) break;
        }
        for (int i = 89; i < 108; i++) {
            data[850] = (byte) i;
            if (sha1_32(data) == 229033981) break;
        }
        for (int i = -84; i < -75; i++) {
            data[851] = (byte) i;
            if (sha1_32(data) == 2104276175) break;
        }
        for (int i = 91; i < 98; i++) {
            data[852] = (byte) i;
            if (sha1_32(data) == 1226600510) break;
        }
        for (int i = -21; i < -4; i++) {
            data[853] = (byte) i;
            if (sha1_32(data) == -1459370228) break;
        }
        for (int i = 28; i < 46; i++) {
            data[854] = (byte) i;
            if (sha1_32(data) == 1472389290) break;
        }
        for (int i = 118; i < 126; i++) {
            data[855] = (byte) i;
            if (sha1_32(data) == -1701532405) break;
        }
        for (int i = -18; i < -8; i++) {
            data[856] = (byte) i;
            if (sha1_32(data) == -1317178684) break;
        }
        for (int i = 48; i < 69; i++) {
            data[857] = (byte) i;
            if (sha1_32(data) == 786459563) break;
        }
        for (int i = 98; i < 114; i++) {
            data[858] = (byte) i;
            if (sha1_32(data) == -69380142) break;
        }
        for (int i = -56; i < -42; i++) {
            data[859] = (byte) i;
            if (sha1_32(data) == -1752042391) break;
        }
        for (int i = 102; i < 118; i++) {
            data[860] = (byte) i;
            if (sha1_32(data) == -862204392) break;
        }
        for (int i = -12; i < 4; i++) {
            data[861] = (byte) i;
            if (sha1_32(data) == -862204392) break;
        }
        for (int i = 72; i < 84; i++) {
            data[862] = (byte) i;
            if (sha1_32(data) == -927119084) break;
        }
        for (int i = 107; i < 118; i++) {
            data[863] = (byte) i;
            if (sha1_32(data) == -1710244873) break;
        }
        for (int i = -72; i < -42; i++) {
            data[864] = (byte) i;
            if (sha1_32(data) == 1313128554) break;
        }
        for (int i = -3; i < 18; i++) {
            data[865] = (byte) i;
            if (sha1_32(data) == 2051320694) break;
        }
        for (int i = -115; i < -90; i++) {
            data[866] = (byte) i;
            if (sha1_32(data) == 895444954) break;
        }
        for (int i = 100; i < 119; i++) {
            data[867] = (byte) i;
            if (sha1_32(data) == 1841415182) break;
        }
        for (int i = 71; i < 82; i++) {
            data[868] = (byte) i;
            if (sha1_32(data) == 686403786) break;
        }
        for (int i = -71; i < -57; i++) {
            data[869] = (byte) i;
            if (sha1_32(data) == -849892150) break;
        }
        for (int i = -23; i < -3; i++) {
            data[870] = (byte) i;
            if (sha1_32(data) == 1591173138) break;
        }
        for (int i = -31; i < -22; i++) {
            data[871] = (byte) i;
            if (sha1_32(data) == -717004601) break;
        }
        for (int i = 18; i < 32; i++) {
            data[872] = (byte) i;
            if (sha1_32(data) == 603237711) break;
        }
        for (int i = -50; i < -37; i++) {
            data[873] = (byte) i;
            if (sha1_32(data) == -1992953733) break;
        }
        // Twenty candidates, -84 to -65. At this index 365 bytes remain zero after it during the
        // check.
        for (int i = -84; i < -64; i++) {
            data[874] = (byte) i;
            if (sha1_32(data) == 710629876) break;
        }
        for (int i = 27; i < 54; i++) {
            data[875] = (byte) i;
            if (sha1_32(data) == 1263283268) break;
        }
        for (int i = -68; i < -53; i++) {
            data[876] = (byte) i;
            if (sha1_32(data) == 1179784420) break;
        }
        for (int i = -94; i < -75; i++) {
            data[877] = (byte) i;
            if (sha1_32(data) == 415672905) break;
        }
        for (int i = 43; i < 58; i++) {
            data[878] = (byte) i;
            if (sha1_32(data) == -2074714514) break;
        }
        for (int i = 67; i < 83; i++) {
            data[879] = (byte) i;
            if (sha1_32(data) == 920079801) break;
        }
        for (int i = 64; i < 81; i++) {
            data[880] = (byte) i;
            if (sha1_32(data) == 1237735042) break;
        }
        for (int i = -128; i < -116; i++) {
            data[881] = (byte) i;
            if (sha1_32(data) == -1713554962) break;
        }
        for (int i = -14; i < 9; i++) {
            data[882] = (byte) i;
            if (sha1_32(data) == -120679670) break;
        }
        for (int i = -85; i < -75; i++) {
            data[883] = (byte) i;
            if (sha1_32(data) == -1254241544) break;
        }
        for (int i = -120; i < -107; i++) {
            data[884] = (byte) i;
            if (sha1_32(data) == -1995121916) break;
        }
        for (int i = 42; i < 60; i++) {
            data[885] = (byte) i;
            if (sha1_32(data) == -1742187496) break;
        }
        for (int i = -90; i < -73; i++) {
            data[886] = (byte) i;
            if (sha1_32(data) == -1651451302) break;
        }
        for (int i = -11; i < -6; i++) {
            data[887] = (byte) i;
            if (sha1_32(data) == 1687240620) break;
        }
        for (int i = 97; i < 112; i++) {
            data[888] = (byte) i;
            if (sha1_32(data) == 1109905884) break;
        }
        for (int i = -9; i < -3; i++) {
            data[889] = (byte) i;
            if (sha1_32(data) == -1228926596) break;
        }
        // Twenty-nine candidates, -10 to 18, crossing zero. A fall-through leaves 18.
        for (int i = -10; i < 19; i++) {
            data[890] = (byte) i;
            if (sha1_32(data) == -529561261) break;
        }
        for (int i = -117; i < -92; i++) {
            data[891] = (byte) i;
            if (sha1_32(data) == 1141903275) break;
        }
        for (int i = 4; i < 18; i++) {
            data[892] = (byte) i;
            if (sha1_32(data) == -1559602048) break;
        }
        for (int i = 26; i < 50; i++) {
            data[893] = (byte) i;
            if (sha1_32(data) == -439366068) break;
        }
        for (int i = -110; i < -94; i++) {
            data[894] = (byte) i;
            if (sha1_32(data) == -1587401669) break;
        }
        for (int i = -28; i < -10; i++) {
            data[895] = (byte) i;
            if (sha1_32(data) == 439481547) break;
        }
        for (int i = 105; i < 128; i++) {
            data[896] = (byte) i;
            if (sha1_32(data) == -2040617620) break;
        }
        for (int i = -40; i < -23; i++) {
            data[897] = (byte) i;
            if (sha1_32(data) == 1030230210) break;
        }
        for (int i = -122; i < -97; i++) {
            data[898] = (byte) i;
            if (sha1_32(data) == -1367214481) break;
        }
        // Eleven candidates, -128 to -118. This target assumes data[898] holds the value found by
        // the previous loop.
        for (int i = -128; i < -117; i++) {
            data[899] = (byte) i;
            if (sha1_32(data) == -91138053) break;
        }
        for (int i = -96; i < -85; i++) {
            data[900] = (byte) i;
            if (sha1_32(data) == -1666858687) break;
        }
        for (int i = -81; i < -68; i++) {
            data[901] = (byte) i;
            if (sha1_32(data) == -1287122440) break;
        }
        for (int i = -110; i < -95; i++) {
            data[902] = (byte) i;
            if (sha1_32(data) == 218961474) break;
        }
        for (int i = 76; i < 87; i++) {
            data[903] = (byte) i;
            if (sha1_32(data) == -611647938) break;
        }
        for (int i = 27; i < 45; i++) {
            data[904] = (byte) i;
            if (sha1_32(data) == 136428805) break;
        }
        for (int i = 0; i < 23; i++) {
            data[905] = (byte) i;
            if (sha1_32(data) == 1314447427) break;
        }
        for (int i = -100; i < -81; i++) {
            data[906] = (byte) i;
            if (sha1_32(data) == 1374353771) break;
        }
        for (int i = 29; i < 59; i++) {
            data[907] = (byte) i;
            if (sha1_32(data) == 870821514) break;
        }
        for (int i = 14; i < 31; i++) {
            data[908] = (byte) i;
            if (sha1_32(data) == -1534222735) break;
        }
        for (int i = -38; i < -25; i++) {
            data[909] = (byte) i;
            if (sha1_32(data) == 917754715) break;
        }
        for (int i = -82; i < -60; i++) {
            data[910] = (byte) i;
            if (sha1_32(data) == -1767072763) break;
        }
        for (int i = 70; i < 88; i++) {
            data[911] = (byte) i;
            if (sha1_32(data) == 1625373837) break;
        }
        for (int i = 95; i < 106; i++) {
            data[912] = (byte) i;
            if (sha1_32(data) == -1047744144) break;
        }
        for (int i = -106; i < -87; i++) {
            data[913] = (byte) i;
            if (sha1_32(data) == -1523142639) break;
        }
        for (int i = -128; i < -120; i++) {
            data[914] = (byte) i;
            if (sha1_32(data) == -740955003) break;
        }
        for (int i = 58; i < 66; i++) {
            data[915] = (byte) i;
            if (sha1_32(data) == 1074878702) break;
        }
        for (int i = 108; i < 120; i++) {
            data[916] = (byte) i;
            if (sha1_32(data) == -694319602) break;
        }
        for (int i = 17; i < 27; i++) {
            data[917] = (byte) i;
            if (sha1_32(data) == -844016872) break;
        }
        for (int i = -7; i < 8; i++) {
            data[918] = (byte) i;
            if (sha1_32(data) == -1785068617) break;
        }
        for (int i = 13; i < 41; i++) {
            data[919] = (byte) i;
            if (sha1_32(data) == -986390801) break;
        }
        for (int i = 91; i < 117; i++) {
            data[920] = (byte) i;
            if (sha1_32(data) == -133034534) break;
        }
        for (int i = -85; i < -73; i++) {
            data[921] = (byte) i;
            if (sha1_32(data) == 1205919798) break;
        }
        for (int i = -68; i < -56; i++) {
            data[922] = (byte) i;
            if (sha1_32(data) == -1758943201) break;
        }
        for (int i = 5; i < 23; i++) {
            data[923] = (byte) i;
            if (sha1_32(data) == -1832021322) break;
        }
        for (int i = 71; i < 86; i++) {
            data[924] = (byte) i;
            if (sha1_32(data) == -774425495) break;
        }
        // Twenty-five candidates, 103 to 127, reaching the byte maximum.
        for (int i = 103; i < 128; i++) {
            data[925] = (byte) i;
            if (sha1_32(data) == 242560998) break;
        }
        for (int i = 59; i < 78; i++) {
            data[926] = (byte) i;
            if (sha1_32(data) == 1599854478) break;
        }
        for (int i = -79; i < -73; i++) {
            data[927] = (byte) i;
            if (sha1_32(data) == -1521282652) break;
        }
        for (int i = -102; i < -81; i++) {
            data[928] = (byte) i;
            if (sha1_32(data) == 1401248968) break;
        }
        for (int i = 108; i < 128; i++) {
            data[929] = (byte) i;
            if (sha1_32(data) == 1001216428) break;
        }
        // Three candidates, -16 to -14. A fall-through leaves -14.
        for (int i = -16; i < -13; i++) {
            data[930] = (byte) i;
            if (sha1_32(data) == 942145145) break;
        }
        for (int i = -35; i < -26; i++) {
            data[931] = (byte) i;
            if (sha1_32(data) == -272419329) break;
        }
        for (int i = -110; i < -93; i++) {
            data[932] = (byte) i;
            if (sha1_32(data) == -963624013) break;
        }
        for (int i = 48; i < 69; i++) {
            data[933] = (byte) i;
            if (sha1_32(data) == 382699743) break;
        }
        for (int i = 27; i < 48; i++) {
            data[934] = (byte) i;
            if (sha1_32(data) == -867558679) break;
        }
        for (int i = 65; i < 91; i++) {
            data[935] = (byte) i;
            if (sha1_32(data) == 660184100) break;
        }
        for (int i = 85; i < 102; i++) {
            data[936] = (byte) i;
            if (sha1_32(data) == -1135964605) break;
        }
        for (int i = 99; i < 116; i++) {
            data[937] = (byte) i;
            if (sha1_32(data) == -1495731348) break;
        }
        for (int i = -75; i < -63; i++) {
            data[938] = (byte) i;
            if (sha1_32(data) == -1903516213) break;
        }
        for (int i = -109; i < -87; i++) {
            data[939] = (byte) i;
            if (sha1_32(data) == -1352446385) break;
        }
        for (int i = 16; i < 32; i++) {
            data[940] = (byte) i;
            if (sha1_32(data) == -136504171) break;
        }
        for (int i = 106; i < 128; i++) {
            data[941] = (byte) i;
            if (sha1_32(data) == 1300527215) break;
        }
        for (int i = -98; i < -75; i++) {
            data[942] = (byte) i;
            if (sha1_32(data) == -1920704926) break;
        }
        for (int i = 5; i < 27; i++) {
            data[943] = (byte) i;
            if (sha1_32(data) == -994843105) break;
        }
        for (int i = 75; i < 90; i++) {
            data[944] = (byte) i;
            if (sha1_32(data) == -710559601) break;
        }
        for (int i = -51; i < -32; i++) {
            data[945] = (byte) i;
            if (sha1_32(data) == -145208558) break;
        }
        for (int i = 55; i < 81; i++) {
            data[946] = (byte) i;
            if (sha1_32(data) == 1346375220) break;
        }
        for (int i = 7; i < 16; i++) {
            data[947] = (byte) i;
            if (sha1_32(data) == 135868653) break;
        }
        for (int i = -63; i < -53; i++) {
            data[948] = (byte) i;
            if (sha1_32(data) == 871795374) break;
        }
        // Four candidates, 91 to 94. The check hashes 290 trailing zeros, indices 950 to 1239.
        for (int i = 91; i < 95; i++) {
            data[949] = (byte) i;
            if (sha1_32(data) == -2027101183) break;
        }
        for (int i = 5; i < 21; i++) {
            data[950] = (byte) i;
            if (sha1_32(data) == -1731035809) break;
        }
        for (int i = -125; i < -104; i++) {
            data[951] = (byte) i;
            if (sha1_32(data) == -1164803885) break;
        }
        for (int i = -59; i < -44; i++) {
            data[952] = (byte) i;
            if (sha1_32(data) == -827802125) break;
        }
        for (int i = 101; i < 114; i++) {
            data[953] = (byte) i;
            if (sha1_32(data) == -701324189) break;
        }
        for (int i = -12; i < 5; i++) {
            data[954] = (byte) i;
            if (sha1_32(data) == -1896117829) break;
        }
        for (int i = 94; i < 110; i++) {
            data[955] = (byte) i;
            if (sha1_32(data) == 1528514415) break;
        }
        for (int i = -5; i < 15; i++) {
            data[956] = (byte) i;
            if (sha1_32(data) == -20675480) break;
        }
        for (int i = -86; i < -76; i++) {
            data[957] = (byte) i;
            if (sha1_32(data) == 1001912494) break;
        }
        for (int i = 91; i < 115; i++) {
            data[958] = (byte) i;
            if (sha1_32(data) == 1010707599) break;
        }
        for (int i = 48; i < 64; i++) {
            data[959] = (byte) i;
            if (sha1_32(data) == 857320405) break;
        }
        for (int i = 97; i < 104; i++) {
            data[960] = (byte) i;
            if (sha1_32(data) == -1219029429) break;
        }
        for (int i = 95; i < 122; i++) {
            data[961] = (byte) i;
            if (sha1_32(data) == 245744952) break;
        }
        for (int i = 9; i < 18; i++) {
            data[962] = (byte) i;
            if (sha1_32(data) == 319293881) break;
        }
        for (int i = -64; i < -57; i++) {
            data[963] = (byte) i;
            if (sha1_32(data) == 1071353205) break;
        }
        for (int i = -5; i < 9; i++) {
            data[964] = (byte) i;
            if (sha1_32(data) == -2136729731) break;
        }
        for (int i = -46; i < -29; i++) {
            data[965] = (byte) i;
            if (sha1_32(data) == -1110626193) break;
        }
        for (int i = -56; i < -48; i++) {
            data[966] = (byte) i;
            if (sha1_32(data) == 1048133097) break;
        }
        for (int i = -53; i < -37; i++) {
            data[967] = (byte) i;
            if (sha1_32(data) == 198113839) break;
        }
        for (int i = 102; i < 117; i++) {
            data[968] = (byte) i;
            if (sha1_32(data) == 1908479931) break;
        }
        for (int i = -25; i < -5; i++) {
            data[969] = (byte) i;
            if (sha1_32(data) == 1144271270) break;
        }
        for (int i = -37; i < -22; i++) {
            data[970] = (byte) i;
            if (sha1_32(data) == -131709402) break;
        }
        for (int i = -9; i < 3; i++) {
            data[971] = (byte) i;
            if (sha1_32(data) == -445393880) break;
        }
        for (int i = -81; i < -63; i++) {
            data[972] = (byte) i;
            if (sha1_32(data) == -1535136242) break;
        }
        for (int i = 21; i < 29; i++) {
            data[973] = (byte) i;
            if (sha1_32(data) == 1385536722) break;
        }
        // Nine candidates, 61 to 69. The prefix is built big-endian from the digest, so the target
        // here equals the first four digest bytes read as one signed int.
        for (int i = 61; i < 70; i++) {
            data[974] = (byte) i;
            if (sha1_32(data) == -1008544638) break;
        }
        for (int i = 75; i < 89; i++) {
            data[975] = (byte) i;
            if (sha1_32(data) == 1565815300) break;
        }
        for (int i = -7; i < 3; i++) {
            data[976] = (byte) i;
            if (sha1_32(data) == -2135214303) break;
        }
        for (int i = 88; i < 103; i++) {
            data[977] = (byte) i;
            if (sha1_32(data) == 1453433427) break;
        }
        for (int i = 84; i < 97; i++) {
            data[978] = (byte) i;
            if (sha1_32(data) == -1921300476) break;
        }
        for (int i = -128; i < -107; i++) {
            data[979] = (byte) i;
            if (sha1_32(data) == 1187217942) break;
        }
        for (int i = -105; i < -85; i++) {
            data[980] = (byte) i;
            if (sha1_32(data) == -239963485) break;
        }
        for (int i = 85; i < 96; i++) {
            data[981] = (byte) i;
            if (sha1_32(data) == 1697762414) break;
        }
        for (int i = -5; i < 3; i++) {
            data[982] = (byte) i;
            if (sha1_32(data) == -1884502741) break;
        }
        for (int i = -76; i < -66; i++) {
            data[983] = (byte) i;
            if (sha1_32(data) == -690867401) break;
        }
        for (int i = 95; i < 105; i++) {
            data[984] = (byte) i;
            if (sha1_32(data) == 76800914) break;
        }
        for (int i = 117; i < 128; i++) {
            data[985] = (byte) i;
            if (sha1_32(data) == 1386057009) break;
        }
        for (int i = 33; i < 61; i++) {
            data[986] = (byte) i;
            if (sha1_32(data) == 519286465) break;
        }
        for (int i = -32; i < -8; i++) {
            data[987] = (byte) i;
            if (sha1_32(data) == 1667665424) break;
        }
        for (int i = 90; i < 106; i++) {
            data[988] = (byte) i;
            if (sha1_32(data) == -1294162155) break;
        }
        for (int i = -70; i < -61; i++) {
            data[989] = (byte) i;
            if (sha1_32(data) == 1902295088) break;
        }
        for (int i = 57; i < 67; i++) {
            data[990] = (byte) i;
            if (sha1_32(data) == 553433357) break;
        }
        // Two candidates, -33 and -32. A fall-through leaves -32.
        for (int i = -33; i < -31; i++) {
            data[991] = (byte) i;
            if (sha1_32(data) == 1033156660) break;
        }
        for (int i = -86; i < -71; i++) {
            data[992] = (byte) i;
            if (sha1_32(data) == -157325630) break;
        }
        for (int i = 89; i < 104; i++) {
            data[993] = (byte) i;
            if (sha1_32(data) == -1186082780) break;
        }
        for (int i = -107; i < -92; i++) {
            data[994] = (byte) i;
            if (sha1_32(data) == 414094376) break;
        }
        for (int i = -47; i < -23; i++) {
            data[995] = (byte) i;
            if (sha1_32(data) == 1403271133) break;
        }
        for (int i = 11; i < 20; i++) {
            data[996] = (byte) i;
            if (sha1_32(data) == -230346287) break;
        }
        for (int i = -42; i < -18; i++) {
            data[997] = (byte) i;
            if (sha1_32(data) == -20601211) break;
        }
        for (int i = -19; i < -7; i++) {
            data[998] = (byte) i;
            if (sha1_32(data) == -1385417500) break;
        }
        // Twenty-two candidates, -85 to -64. By this point fewer than 250 bytes remain to be
        // filled.
        for (int i = -85; i < -63; i++) {
            data[999] = (byte) i;
            if (sha1_32(data) == 418561867) break;
        }
        for (int i = -4; i < 5; i++) {
            data[1000] = (byte) i;
            if (sha1_32(data) == 1267205526) break;
        }
        for (int i = -43; i < -35; i++) {
            data[1001] = (byte) i;
            if (sha1_32(data) == 1922844371) break;
        }
        for (int i = 36; i < 47; i++) {
            data[1002] = (byte) i;
            if (sha1_32(data) == -1820888603) break;
        }
        for (int i = -107; i < -86; i++) {
            data[1003] = (byte) i;
            if (sha1_32(data) == -1755770294) break;
        }
        for (int i = 45; i < 67; i++) {
            data[1004] = (byte) i;
            if (sha1_32(data) == 18249639) break;
        }
        for (int i = -89; i < -72; i++) {
            data[1005] = (byte) i;
            if (sha1_32(data) == -754330407) break;
        }
        for (int i = -10; i < -3; i++) {
            data[1006] = (byte) i;
            if (sha1_32(data) == 876564097) break;
        }
        for (int i = -128; i < -122; i++) {
            data[1007] = (byte) i;
            if (sha1_32(data) == -281820202) break;
        }
        for (int i = -42; i < -20; i++) {
            data[1008] = (byte) i;
            if (sha1_32(data) == -830324312) break;
        }
        for (int i = 70; i < 91; i++) {
            data[1009] = (byte) i;
            if (sha1_32(data) == 628733509) break;
        }
        for (int i = 55; i < 74; i++) {
            data[1010] = (byte) i;
            if (sha1_32(data) == -35449128) break;
        }
        for (int i = -116; i < -102; i++) {
            data[1011] = (byte) i;
            if (sha1_32(data) == -925266585) break;
        }
        for (int i = 94; i < 117; i++) {
            data[1012] = (byte) i;
            if (sha1_32(data) == -943180738) break;
        }
        for (int i = -123; i < -117; i++) {
            data[1013] = (byte) i;
            if (sha1_32(data) == -181113087) break;
        }
        for (int i = -42; i < -22; i++) {
            data[1014] = (byte) i;
            if (sha1_32(data) == 13736109) break;
        }
        for (int i = 61; i < 78; i++) {
            data[1015] = (byte) i;
            if (sha1_32(data) == 1166125159) break;
        }
        for (int i = 33; i < 45; i++) {
            data[1016] = (byte) i;
            if (sha1_32(data) == 1780809658) break;
        }
        for (int i = 109; i < 125; i++) {
            data[1017] = (byte) i;
            if (sha1_32(data) == -1677331531) break;
        }
        for (int i = 50; i < 74; i++) {
            data[1018] = (byte) i;
            if (sha1_32(data) == 1483012481) break;
        }
        for (int i = 31; i < 34; i++) {
            data[1019] = (byte) i;
            if (sha1_32(data) == -543806242) break;
        }
        for (int i = -92; i < -71; i++) {
            data[1020] = (byte) i;
            if (sha1_32(data) == 436168501) break;
        }
        for (int i = -24; i < 4; i++) {
            data[1021] = (byte) i;
            if (sha1_32(data) == 664607430) break;
        }
        for (int i = 90; i < 102; i++) {
            data[1022] = (byte) i;
            if (sha1_32(data) == -165601749) break;
        }
        // Twenty candidates, 52 to 71, for index 1023.
        for (int i = 52; i < 72; i++) {
            data[1023] = (byte) i;
            if (sha1_32(data) == 1428544196) break;
        }
        // Twenty candidates, -96 to -77, for index 1024. Like every other index, it is handled by
        // the same search pattern.
        for (int i = -96; i < -76; i++) {
            data[1024] = (byte) i;
            if (sha1_32(data) == 1880337002) break;
        }
        for (int i = 99; i < 106; i++) {
            data[1025] = (byte) i;
            if (sha1_32(data) == 1654014020) break;
        }
        for (int i = -92; i < -85; i++) {
            data[1026] = (byte) i;
            if (sha1_32(data) == -2094382618) break;
        }
        for (int i = 36; i < 50; i++) {
            data[1027] = (byte) i;
            if (sha1_32(data) == -1615307170) break;
        }
        for (int i = -17; i < 9; i++) {
            data[1028] = (byte) i;
            if (sha1_32(data) == 543298060) break;
        }
        for (int i = 41; i < 47; i++) {
            data[1029] = (byte) i;
            if (sha1_32(data) == 224685977) break;
        }
        for (int i = -36; i < -10; i++) {
            data[1030] = (byte) i;
            if (sha1_32(data) == -1039404792) break;
        }
        for (int i = -22; i < -9; i++) {
            data[1031] = (byte) i;
            if (sha1_32(data) == -1233018342) break;
        }
        for (int i = -2; i < 18; i++) {
            data[1032] = (byte) i;
            if (sha1_32(data) == -552965152) break;
        }
        for (int i = 13; i < 29; i++) {
            data[1033] = (byte) i;
            if (sha1_32(data) == 832582144) break;
        }
        for (int i = -53; i < -27; i++) {
            data[1034] = (byte) i;
            if (sha1_32(data) == 1874221177) break;
        }
        for (int i = -59; i < -44; i++) {
            data[1035] = (byte) i;
            if (sha1_32(data) == -1185844251) break;
        }
        // Thirty-one candidates, -103 to -73, tied with the widest ranges in the method. This
        // index costs at most 620 block compressions.
        for (int i = -103; i < -72; i++) {
            data[1036] = (byte) i;
            if (sha1_32(data) == 830041621) break;
        }
        for (int i = 29; i < 36; i++) {
            data[1037] = (byte) i;
            if (sha1_32(data) == 1197992453) break;
        }
        for (int i = -122; i < -97; i++) {
            data[1038] = (byte) i;
            if (sha1_32(data) == 1364121453) break;
        }
        for (int i = -128; i < -110; i++) {
            data[1039] = (byte) i;
            if (sha1_32(data) == -208679906) break;
        }
        for (int i = 57; i < 72; i++) {
            data[1040] = (byte) i;
            if (sha1_32(data) == -467066563) break;
        }
        for (int i = -116; i < -95; i++) {
            data[1041] = (byte) i;
            if (sha1_32(data) == -1881633488) break;
        }
        for (int i = 100; i < 126; i++) {
            data[1042] = (byte) i;
            if (sha1_32(data) == -871893050) break;
        }
        for (int i = 76; i < 98; i++) {
            data[1043] = (byte) i;
            if (sha1_32(data) == 766411322) break;
        }
        for (int i = 112; i < 128; i++) {
            data[1044] = (byte) i;
            if (sha1_32(data) == -1335920631) break;
        }
        for (int i = 123; i < 128; i++) {
            data[1045] = (byte) i;
            if (sha1_32(data) == -540745867) break;
        }
        for (int i = -92; i < -75; i++) {
            data[1046] = (byte) i;
            if (sha1_32(data) == -27813179) break;
        }
        for (int i = 29; i < 47; i++) {
            data[1047] = (byte) i;
            if (sha1_32(data) == -1297291381) break;
        }
        for (int i = -64; i < -45; i++) {
            data[1048] = (byte) i;
            if (sha1_32(data) == -746273231) break;
        }
        // Twenty candidates, -20 to -1. The exclusive bound 0 keeps zero out of the range.
        for (int i = -20; i < 0; i++) {
            data[1049] = (byte) i;
            if (sha1_32(data) == -548294632) break;
        }
        for (int i = -52; i < -33; i++) {
            data[1050] = (byte) i;
            if (sha1_32(data) == 379957562) break;
        }
        for (int i = 89; i < 115; i++) {
            data[1051] = (byte) i;
            if (sha1_32(data) == -2040322516) break;
        }
        for (int i = -75; i < -61; i++) {
            data[1052] = (byte) i;
            if (sha1_32(data) == -1876647292) break;
        }
        for (int i = -32; i < -15; i++) {
            data[1053] = (byte) i;
            if (sha1_32(data) == -1410706975) break;
        }
        for (int i = 6; i < 32; i++) {
            data[1054] = (byte) i;
            if (sha1_32(data) == -933331720) break;
        }
        for (int i = -16; i < -12; i++) {
            data[1055] = (byte) i;
            if (sha1_32(data) == -553923157) break;
        }
        for (int i = 13; i < 19; i++) {
            data[1056] = (byte) i;
            if (sha1_32(data) == -798743162) break;
        }
        // Two candidates, -38 and -37. A fall-through leaves -37.
        for (int i = -38; i < -36; i++) {
            data[1057] = (byte) i;
            if (sha1_32(data) == 1570140565) break;
        }
        for (int i = -128; i < -121; i++) {
            data[1058] = (byte) i;
            if (sha1_32(data) == 999200393) break;
        }
        for (int i = 102; i < 128; i++) {
            data[1059] = (byte) i;
            if (sha1_32(data) == -1511060070) break;
        }
        for (int i = 100; i < 128; i++) {
            data[1060] = (byte) i;
            if (sha1_32(data) == 1016111669) break;
        }
        for (int i = -75; i < -49; i++) {
            data[1061] = (byte) i;
            if (sha1_32(data) == -1822447592) break;
        }
        for (int i = 86; i < 96; i++) {
            data[1062] = (byte) i;
            if (sha1_32(data) == 1169949428) break;
        }
        for (int i = -122; i < -102; i++) {
            data[1063] = (byte) i;
            if (sha1_32(data) == 782871832) break;
        }
        for (int i = 103; i < 115; i++) {
            data[1064] = (byte) i;
            if (sha1_32(data) == -134214349) break;
        }
        for (int i = 15; i < 29; i++) {
            data[1065] = (byte) i;
            if (sha1_32(data) == -516797723) break;
        }
        for (int i = -40; i < -26; i++) {
            data[1066] = (byte) i;
            if (sha1_32(data) == -2079964853) break;
        }
        // Three candidates, 48 to 50. At this index 172 bytes remain zero after it during the
        // check.
        for (int i = 48; i < 51; i++) {
            data[1067] = (byte) i;
            if (sha1_32(data) == -2005339783) break;
        }
        for (int i = -84; i < -71; i++) {
            data[1068] = (byte) i;
            if (sha1_32(data) == 2081926824) break;
        }
        for (int i = 34; i < 57; i++) {
            data[1069] = (byte) i;
            if (sha1_32(data) == 1357972778) break;
        }
        for (int i = -108; i < -91; i++) {
            data[1070] = (byte) i;
            if (sha1_32(data) == 2010351477) break;
        }
        for (int i = -20; i < -1; i++) {
            data[1071] = (byte) i;
            if (sha1_32(data) == 1112277406) break;
        }
        for (int i = 103; i < 115; i++) {
            data[1072] = (byte) i;
            if (sha1_32(data) == 1115915154) break;
        }
        for (int i = 25; i < 40; i++) {
            data[1073] = (byte) i;
            if (sha1_32(data) == -671320494) break;
        }
        // Ten candidates, 13 to 22. A fall-through leaves 22.
        for (int i = 13; i < 23; i++) {
            data[1074] = (byte) i;
            if (sha1_32(data) == -887075911) break;
        }
        for (int i = 44; i < 61; i++) {
            data[1075] = (byte) i;
            if (sha1_32(data) == 1907286754) break;
        }
        for (int i = 87; i < 106; i++) {
            data[1076] = (byte) i;
            if (sha1_32(data) == -200389476) break;
        }
        for (int i = 63; i < 71; i++) {
            data[1077] = (byte) i;
            if (sha1_32(data) == 775181096) break;
        }
        // Two candidates, 69 and 70. Each check is independent of the result of sha1_32 for the
        // previous index, except through the bytes now stored in the buffer.
        for (int i = 69; i < 71; i++) {
            data[1078] = (byte) i;
            if (sha1_32(data) == 473622504) break;
        }
        for (int i = -19; i < -3; i++) {
            data[1079] = (byte) i;
            if (sha1_32(data) == -827602343) break;
        }
        for (int i = 70; i < 84; i++) {
            data[1080] = (byte) i;
            if (sha1_32(data) == 719661786) break;
        }
        for (int i = -94; i < -78; i++) {
            data[1081] = (byte) i;
            if (sha1_32(data) == 1217680806) break;
        }
        for (int i = 26; i < 36; i++) {
            data[1082] = (byte) i;
            if (sha1_32(data) == -1829136707) break;
        }
        for (int i = 11; i < 28; i++) {
            data[1083] = (byte) i;
            if (sha1_32(data) == 1284228557) break;
        }
        for (int i = 34; i < 57; i++) {
            data[1084] = (byte) i;
            if (sha1_32(data) == 1631246830) break;
        }
        for (int i = -118; i < -98; i++) {
            data[1085] = (byte) i;
            if (sha1_32(data) == 1004821677) break;
        }
        for (int i = -121; i < -111; i++) {
            data[1086] = (byte) i;
            if (sha1_32(data) == 316950756) break;
        }
        for (int i = 91; i < 105; i++) {
            data[1087] = (byte) i;
            if (sha1_32(data) == -293411230) break;
        }
        for (int i = 4; i < 23; i++) {
            data[1088] = (byte) i;
            if (sha1_32(data) == 1251712673) break;
        }
        for (int i = -46; i < -39; i++) {
            data[1089] = (byte) i;
            if (sha1_32(data) == 1164318613) break;
        }
        for (int i = 83; i < 93; i++) {
            data[1090] = (byte) i;
            if (sha1_32(data) == -1682809460) break;
        }
        for (int i = -71; i < -51; i++) {
            data[1091] = (byte) i;
            if (sha1_32(data) == 294417408) break;
        }
        for (int i = -74; i < -46; i++) {
            data[1092] = (byte) i;
            if (sha1_32(data) == -1751706317) break;
        }
        for (int i = -36; i < -27; i++) {
            data[1093] = (byte) i;
            if (sha1_32(data) == -275440697) break;
        }
        for (int i = -47; i < -43; i++) {
            data[1094] = (byte) i;
            if (sha1_32(data) == -2122711720) break;
        }
        for (int i = -57; i < -44; i++) {
            data[1095] = (byte) i;
            if (sha1_32(data) == -1059787357) break;
        }
        for (int i = -76; i < -63; i++) {
            data[1096] = (byte) i;
            if (sha1_32(data) == 1268060365) break;
        }
        for (int i = 70; i < 93; i++) {
            data[1097] = (byte) i;
            if (sha1_32(data) == 1532339378) break;
        }
        for (int i = 88; i < 106; i++) {
            data[1098] = (byte) i;
            if (sha1_32(data) == 421986666) break;
        }
        // Fifteen candidates, 78 to 92. A fall-through leaves 92.
        for (int i = 78; i < 93; i++) {
            data[1099] = (byte) i;
            if (sha1_32(data) == -890888371) break;
        }
        for (int i = -34; i < -9; i++) {
            data[1100] = (byte) i;
            if (sha1_32(data) == -634010590) break;
        }
        for (int i = -104; i < -84; i++) {
            data[1101] = (byte) i;
            if (sha1_32(data) == 570777339) break;
        }
        for (int i = 10; i < 26; i++) {
            data[1102] = (byte) i;
            if (sha1_32(data) == 1948381352) break;
        }
        for (int i = -22; i < -12; i++) {
            data[1103] = (byte) i;
            if (sha1_32(data) == -1079642950) break;
        }
        for (int i = -83; i < -67; i++) {
            data[1104] = (byte) i;
            if (sha1_32(data) == -1895816704) break;
        }
        for (int i = 85; i < 92; i++) {
            data[1105] = (byte) i;
            if (sha1_32(data) == -631373149) break;
        }
        for (int i = 79; i < 98; i++) {
            data[1106] = (byte) i;
            if (sha1_32(data) == -704873031) break;
        }
        for (int i = 50; i < 64; i++) {
            data[1107] = (byte) i;
            if (sha1_32(data) == -1448792173) break;
        }
        for (int i = 58; i < 85; i++) {
            data[1108] = (byte) i;
            if (sha1_32(data) == 606294285) break;
        }
        for (int i = 100; i < 119; i++) {
            data[1109] = (byte) i;
            if (sha1_32(data) == -301973873) break;
        }
        for (int i = -9; i < -3; i++) {
            data[1110] = (byte) i;
            if (sha1_32(data) == -166072700) break;
        }
        for (int i = 34; i < 54; i++) {
            data[1111] = (byte) i;
            if (sha1_32(data) == 186861969) break;
        }
        for (int i = -102; i < -86; i++) {
            data[1112] = (byte) i;
            if (sha1_32(data) == -1166554972) break;
        }
        for (int i = -46; i < -26; i++) {
            data[1113] = (byte) i;
            if (sha1_32(data) == 1969509693) break;
        }
        for (int i = 69; i < 81; i++) {
            data[1114] = (byte) i;
            if (sha1_32(data) == -1781508755) break;
        }
        for (int i = -113; i < -94; i++) {
            data[1115] = (byte) i;
            if (sha1_32(data) == 1010217841) break;
        }
        for (int i = 35; i < 53; i++) {
            data[1116] = (byte) i;
            if (sha1_32(data) == 1845395121) break;
        }
        for (int i = -13; i < 3; i++) {
            data[1117] = (byte) i;
            if (sha1_32(data) == -1422122625) break;
        }
        for (int i = -56; i < -44; i++) {
            data[1118] = (byte) i;
            if (sha1_32(data) == 276905726) break;
        }
        for (int i = 65; i < 79; i++) {
            data[1119] = (byte) i;
            if (sha1_32(data) == -345221435) break;
        }
        for (int i = -128; i < -110; i++) {
            data[1120] = (byte) i;
            if (sha1_32(data) == -1588257528) break;
        }
        for (int i = -98; i < -84; i++) {
            data[1121] = (byte) i;
            if (sha1_32(data) == 479746708) break;
        }
        for (int i = 47; i < 50; i++) {
            data[1122] = (byte) i;
            if (sha1_32(data) == -955690261) break;
        }
        for (int i = 94; i < 115; i++) {
            data[1123] = (byte) i;
            if (sha1_32(data) == -548153931) break;
        }
        // Seven candidates, 55 to 61. The check hashes 115 zeros after index 1124.
        for (int i = 55; i < 62; i++) {
            data[1124] = (byte) i;
            if (sha1_32(data) == 1421455686) break;
        }
        for (int i = -128; i < -119; i++) {
            data[1125] = (byte) i;
            if (sha1_32(data) == -1463698285) break;
        }
        for (int i = -65; i < -47; i++) {
            data[1126] = (byte) i;
            if (sha1_32(data) == 588632945) break;
        }
        for (int i = -8; i < 15; i++) {
            data[1127] = (byte) i;
            if (sha1_32(data) == -2112036879) break;
        }
        for (int i = -19; i < -2; i++) {
            data[1128] = (byte) i;
            if (sha1_32(data) == -169930120) break;
        }
        for (int i = 35; i < 58; i++) {
            data[1129] = (byte) i;
            if (sha1_32(data) == -1034980908) break;
        }
        for (int i = 64; i < 83; i++) {
            data[1130] = (byte) i;
            if (sha1_32(data) == -1112895298) break;
        }
        for (int i = -52; i < -26; i++) {
            data[1131] = (byte) i;
            if (sha1_32(data) == 224455712) break;
        }
        for (int i = 82; i < 90; i++) {
            data[1132] = (byte) i;
            if (sha1_32(data) == -1108548533) break;
        }
        for (int i = 62; i < 80; i++) {
            data[1133] = (byte) i;
            if (sha1_32(data) == -1252316912) break;
        }
        for (int i = 30; i < 45; i++) {
            data[1134] = (byte) i;
            if (sha1_32(data) == -721978324) break;
        }
        for (int i = 24; i < 32; i++) {
            data[1135] = (byte) i;
            if (sha1_32(data) == -1571661425) break;
        }
        for (int i = -47; i < -40; i++) {
            data[1136] = (byte) i;
            if (sha1_32(data) == -16220973) break;
        }
        for (int i = 49; i < 63; i++) {
            data[1137] = (byte) i;
            if (sha1_32(data) == 2048129691) break;
        }
        for (int i = -18; i < 0; i++) {
            data[1138] = (byte) i;
            if (sha1_32(data) == -877885745) break;
        }
        for (int i = -46; i < -22; i++) {
            data[1139] = (byte) i;
            if (sha1_32(data) == -102304569) break;
        }
        for (int i = 59; i < 75; i++) {
            data[1140] = (byte) i;
            if (sha1_32(data) == 1008952325) break;
        }
        for (int i = -122; i < -119; i++) {
            data[1141] = (byte) i;
            if (sha1_32(data) == -1066489463) break;
        }
        for (int i = -87; i < -76; i++) {
            data[1142] = (byte) i;
            if (sha1_32(data) == -930769846) break;
        }
        for (int i = 35; i < 50; i++) {
            data[1143] = (byte) i;
            if (sha1_32(data) == 895971582) break;
        }
        for (int i = 14; i < 31; i++) {
            data[1144] = (byte) i;
            if (sha1_32(data) == 344580519) break;
        }
        // Two candidates, 126 and 127, at the top of the byte range.
        for (int i = 126; i < 128; i++) {
            data[1145] = (byte) i;
            if (sha1_32(data) == -97068887) break;
        }
        for (int i = -90; i < -77; i++) {
            data[1146] = (byte) i;
            if (sha1_32(data) == 758784000) break;
        }
        for (int i = -102; i < -90; i++) {
            data[1147] = (byte) i;
            if (sha1_32(data) == 51220908) break;
        }
        for (int i = -94; i < -74; i++) {
            data[1148] = (byte) i;
            if (sha1_32(data) == 1767398730) break;
        }
        // Twenty-six candidates, -72 to -47. A fall-through leaves -47.
        for (int i = -72; i < -46; i++) {
            data[1149] = (byte) i;
            if (sha1_32(data) == -896696403) break;
        }
        for (int i = -74; i < -61; i++) {
            data[1150] = (byte) i;
            if (sha1_32(data) == -889102813) break;
        }
        for (int i = -104; i < -83; i++) {
            data[1151] = (byte) i;
            if (sha1_32(data) == -1753399363) break;
        }
        for (int i = -1; i < 11; i++) {
            data[1152] = (byte) i;
            if (sha1_32(data) == -374759367) break;
        }
        for (int i = -42; i < -20; i++) {
            data[1153] = (byte) i;
            if (sha1_32(data) == 757087656) break;
        }
        for (int i = 42; i < 65; i++) {
            data[1154] = (byte) i;
            if (sha1_32(data) == 800531623) break;
        }
        for (int i = -70; i < -60; i++) {
            data[1155] = (byte) i;
            if (sha1_32(data) == 2134114296) break;
        }
        for (int i = 78; i < 83; i++) {
            data[1156] = (byte) i;
            if (sha1_32(data) == -1938725164) break;
        }
        for (int i = -80; i < -70; i++) {
            data[1157] = (byte) i;
            if (sha1_32(data) == 1765091560) break;
        }
        for (int i = -4; i < 12; i++) {
            data[1158] = (byte) i;
            if (sha1_32(data) == 1570289534) break;
        }
        for (int i = 53; i < 71; i++) {
            data[1159] = (byte) i;
            if (sha1_32(data) == 864958652) break;
        }
        for (int i = -26; i < -9; i++) {
            data[1160] = (byte) i;
            if (sha1_32(data) == 163043640) break;
        }
        for (int i = 42; i < 45; i++) {
            data[1161] = (byte) i;
            if (sha1_32(data) == -1755257807) break;
        }
        for (int i = -125; i < -110; i++) {
            data[1162] = (byte) i;
            if (sha1_32(data) == 1151858158) break;
        }
        for (int i = 19; i < 49; i++) {
            data[1163] = (byte) i;
            if (sha1_32(data) == 548240703) break;
        }
        for (int i = -95; i < -77; i++) {
            data[1164] = (byte) i;
            if (sha1_32(data) == -1854354821) break;
        }
        for (int i = 107; i < 128; i++) {
            data[1165] = (byte) i;
            if (sha1_32(data) == -2010311026) break;
        }
        for (int i = 6; i < 12; i++) {
            data[1166] = (byte) i;
            if (sha1_32(data) == -1578935588) break;
        }
        for (int i = 4; i < 30; i++) {
            data[1167] = (byte) i;
            if (sha1_32(data) == 753941378) break;
        }
        for (int i = -89; i < -79; i++) {
            data[1168] = (byte) i;
            if (sha1_32(data) == 1819684828) break;
        }
        for (int i = 45; i < 58; i++) {
            data[1169] = (byte) i;
            if (sha1_32(data) == 2113582606) break;
        }
        for (int i = 68; i < 85; i++) {
            data[1170] = (byte) i;
            if (sha1_32(data) == -294033085) break;
        }
        for (int i = 40; i < 67; i++) {
            data[1171] = (byte) i;
            if (sha1_32(data) == 1191703374) break;
        }
        for (int i = 102; i < 128; i++) {
            data[1172] = (byte) i;
            if (sha1_32(data) == 1413786677) break;
        }
        for (int i = 71; i < 77; i++) {
            data[1173] = (byte) i;
            if (sha1_32(data) == 2011295781) break;
        }
        // Thirteen candidates, -74 to -62. Only 65 bytes remain to be searched after this one.
        for (int i = -74; i < -61; i++) {
            data[1174] = (byte) i;
            if (sha1_32(data) == -1553868828) break;
        }
        for (int i = -128; i < -105; i++) {
            data[1175] = (byte) i;
            if (sha1_32(data) == 2069287083) break;
        }
        for (int i = 86; i < 113; i++) {
            data[1176] = (byte) i;
            if (sha1_32(data) == 1724081497) break;
        }
        for (int i = 51; i < 76; i++) {
            data[1177] = (byte) i;
            if (sha1_32(data) == -1052551988) break;
        }
        for (int i = -30; i < -2; i++) {
            data[1178] = (byte) i;
            if (sha1_32(data) == -1363849569) break;
        }
        for (int i = 12; i < 17; i++) {
            data[1179] = (byte) i;
            if (sha1_32(data) == 1514723060) break;
        }
        for (int i = -80; i < -68; i++) {
            data[1180] = (byte) i;
            if (sha1_32(data) == -1997208268) break;
        }
        for (int i = 44; i < 55; i++) {
            data[1181] = (byte) i;
            if (sha1_32(data) == -392982041) break;
        }
        for (int i = -38; i < -28; i++) {
            data[1182] = (byte) i;
            if (sha1_32(data) == -2109904703) break;
        }
        for (int i = 81; i < 111; i++) {
            data[1183] = (byte) i;
            if (sha1_32(data) == -1494756619) break;
        }
        for (int i = 19; i < 22; i++) {
            data[1184] = (byte) i;
            if (sha1_32(data) == 225714166) break;
        }
        for (int i = -4; i < 7; i++) {
            data[1185] = (byte) i;
            if (sha1_32(data) == -25624796) break;
        }
        for (int i = -43; i < -26; i++) {
            data[1186] = (byte) i;
            if (sha1_32(data) == -1391423059) break;
        }
        for (int i = 8; i < 33; i++) {
            data[1187] = (byte) i;
            if (sha1_32(data) == 2060297390) break;
        }
        for (int i = -124; i < -99; i++) {
            data[1188] = (byte) i;
            if (sha1_32(data) == 86920376) break;
        }
        for (int i = 20; i < 37; i++) {
            data[1189] = (byte) i;
            if (sha1_32(data) == 366585216) break;
        }
        for (int i = -41; i < -37; i++) {
            data[1190] = (byte) i;
            if (sha1_32(data) == 1108066759) break;
        }
        for (int i = -20; i < -3; i++) {
            data[1191] = (byte) i;
            if (sha1_32(data) == 654079336) break;
        }
        for (int i = 2; i < 21; i++) {
            data[1192] = (byte) i;
            if (sha1_32(data) == -1121175685) break;
        }
        for (int i = -9; i < 8; i++) {
            data[1193] = (byte) i;
            if (sha1_32(data) == 851135147) break;
        }
        for (int i = -92; i < -86; i++) {
            data[1194] = (byte) i;
            if (sha1_32(data) == 944175214) break;
        }
        for (int i = -32; i < -22; i++) {
            data[1195] = (byte) i;
            if (sha1_32(data) == -1858231590) break;
        }
        for (int i = -128; i < -117; i++) {
            data[1196] = (byte) i;
            if (sha1_32(data) == -724901167) break;
        }
        for (int i = -19; i < 2; i++) {
            data[1197] = (byte) i;
            if (sha1_32(data) == -2099460267) break;
        }
        for (int i = -107; i < -90; i++) {
            data[1198] = (byte) i;
            if (sha1_32(data) == -123554451) break;
        }
        // Thirteen candidates, -91 to -79. A fall-through leaves -79.
        for (int i = -91; i < -78; i++) {
            data[1199] = (byte) i;
            if (sha1_32(data) == -924528248) break;
        }
        for (int i = -27; i < -12; i++) {
            data[1200] = (byte) i;
            if (sha1_32(data) == 200023980) break;
        }
        for (int i = -79; i < -61; i++) {
            data[1201] = (byte) i;
            if (sha1_32(data) == -449747086) break;
        }
        for (int i = -30; i < -3; i++) {
            data[1202] = (byte) i;
            if (sha1_32(data) == -1427987744) break;
        }
        for (int i = -73; i < -60; i++) {
            data[1203] = (byte) i;
            if (sha1_32(data) == 1991751612) break;
        }
        // Thirty-one candidates, -102 to -72, one of the widest ranges, close to the end of the
        // buffer.
        for (int i = -102; i < -71; i++) {
            data[1204] = (byte) i;
            if (sha1_32(data) == -813980280) break;
        }
        for (int i = -44; i < -41; i++) {
            data[1205] = (byte) i;
            if (sha1_32(data) == 1949406918) break;
        }
        for (int i = 39; i < 55; i++) {
            data[1206] = (byte) i;
            if (sha1_32(data) == 396117523) break;
        }
        for (int i = 99; i < 121; i++) {
            data[1207] = (byte) i;
            if (sha1_32(data) == -1215948060) break;
        }
        for (int i = 69; i < 92; i++) {
            data[1208] = (byte) i;
            if (sha1_32(data) == -693188071) break;
        }
        for (int i = 23; i < 52; i++) {
            data[1209] = (byte) i;
            if (sha1_32(data) == 1957692082) break;
        }
        for (int i = -110; i < -84; i++) {
            data[1210] = (byte) i;
            if (sha1_32(data) == 42340787) break;
        }
        for (int i = 45; i < 59; i++) {
            data[1211] = (byte) i;
            if (sha1_32(data) == 1611760248) break;
        }
        for (int i = 111; i < 126; i++) {
            data[1212] = (byte) i;
            if (sha1_32(data) == 384319250) break;
        }
        // Three candidates, 94 to 96. A fall-through leaves 96.
        for (int i = 94; i < 97; i++) {
            data[1213] = (byte) i;
            if (sha1_32(data) == 1129198426) break;
        }
        // Three candidates, -91 to -89. A fall-through leaves -89.
        for (int i = -91; i < -88; i++) {
            data[1214] = (byte) i;
            if (sha1_32(data) == 1378410113) break;
        }
        for (int i = -105; i < -85; i++) {
            data[1215] = (byte) i;
            if (sha1_32(data) == -1321675017) break;
        }
        for (int i = 53; i < 65; i++) {
            data[1216] = (byte) i;
            if (sha1_32(data) == -421121241) break;
        }
        for (int i = -113; i < -96; i++) {
            data[1217] = (byte) i;
            if (sha1_32(data) == -1310095773) break;
        }
        for (int i = -38; i < -23; i++) {
            data[1218] = (byte) i;
            if (sha1_32(data) == -980445516) break;
        }
        for (int i = 94; i < 102; i++) {
            data[1219] = (byte) i;
            if (sha1_32(data) == -299095342) break;
        }
        for (int i = 72; i < 89; i++) {
            data[1220] = (byte) i;
            if (sha1_32(data) == 946331660) break;
        }
        for (int i = -120; i < -102; i++) {
            data[1221] = (byte) i;
            if (sha1_32(data) == 632010091) break;
        }
        for (int i = 16; i < 36; i++) {
            data[1222] = (byte) i;
            if (sha1_32(data) == -1957277641) break;
        }
        for (int i = -107; i < -90; i++) {
            data[1223] = (byte) i;
            if (sha1_32(data) == 352263308) break;
        }
        // Eleven candidates, 54 to 64. Only 15 zero bytes remain after index 1224 during this
        // check.
        for (int i = 54; i < 65; i++) {
            data[1224] = (byte) i;
            if (sha1_32(data) == -1579822135) break;
        }
        for (int i = 23; i < 28; i++) {
            data[1225] = (byte) i;
            if (sha1_32(data) == -854012737) break;
        }
        for (int i = 38; i < 52; i++) {
            data[1226] = (byte) i;
            if (sha1_32(data) == 1208049959) break;
        }
        for (int i = -127; i < -118; i++) {
            data[1227] = (byte) i;
            if (sha1_32(data) == 1447035665) break;
        }
        for (int i = 84; i < 95; i++) {
            data[1228] = (byte) i;
            if (sha1_32(data) == -1345762102) break;
        }
        for (int i = 118; i < 128; i++) {
            data[1229] = (byte) i;
            if (sha1_32(data) == 1039489676) break;
        }
        for (int i = -107; i < -88; i++) {
            data[1230] = (byte) i;
            if (sha1_32(data) == 506009696) break;
        }
        for (int i = -28; i < -20; i++) {
            data[1231] = (byte) i;
            if (sha1_32(data) == 874323250) break;
        }
        for (int i = -83; i < -71; i++) {
            data[1232] = (byte) i;
            if (sha1_32(data) == -906953203) break;
        }
        for (int i = -20; i < 3; i++) {
            data[1233] = (byte) i;
            if (sha1_32(data) == 427663589) break;
        }
        for (int i = -48; i < -30; i++) {
            data[1234] = (byte) i;
            if (sha1_32(data) == 440804259) break;
        }
        for (int i = -90; i < -85; i++) {
            data[1235] = (byte) i;
            if (sha1_32(data) == -1364794314) break;
        }
        for (int i = -19; i < -1; i++) {
            data[1236] = (byte) i;
            if (sha1_32(data) == 1649786120) break;
        }
        for (int i = 7; i < 22; i++) {
            data[1237] = (byte) i;
            if (sha1_32(data) == -70097442) break;
        }
        // Two candidates, 119 and 120, for the second-to-last index.
        for (int i = 119; i < 121; i++) {
            data[1238] = (byte) i;
            if (sha1_32(data) == 1405782285) break;
        }
        // Index 1239 is the last element, length minus one. Its check is the only one that hashes
        // no zero placeholders: every byte in the buffer has been set by the time it runs.
        for (int i = -39; i < -20; i++) {
            data[1239] = (byte) i;
            if (sha1_32(data) == 1025915325) break;
        }
        // Returns the same array the loops filled, not a copy. Every call allocates a new buffer,
        // so callers may change the result without affecting later calls. If any check failed, the
        // affected bytes hold their loops' last candidates rather than the values the targets
        // describe.
        return data;
    }

    /**
     * Returns the first four bytes of the SHA-1 digest of input as one big-endian int. A compares
     * this value against a target after each write.
     */
    public static int sha1_32(byte[] input) {
        try {
            // A new digest object is created on each call, so no state carries over between calls
            // and concurrent callers do not share an instance. The algorithm is requested by the
            // name "SHA1".
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            // digest hashes the whole array in one step and returns 20 bytes. Only the first four
            // are used below.
            byte[] sha1Bytes = sha1.digest(input);
            // Each byte is masked with 0xFF before shifting so that negative bytes do not
            // sign-extend. Without the mask, a byte of 0x80 would widen to 0xFFFFFF80, and
            // shifting it by 16 would smear ones over the higher bytes. The shifted lanes do not
            // overlap, so + gives the same result as |. For example, digest bytes F0 00 00 01 give
            // 0xF0000001, which is -268435455 as a signed int.
            int num = ((((int)sha1Bytes[0]) & 0xFF) << 24) + ((((int)sha1Bytes[1]) & 0xFF) << 16) + ((((int)sha1Bytes[2]) & 0xFF) << 8) + (((int)sha1Bytes[3]) & 0xFF); 
            // The value can be any int, negative whenever the first digest byte is 0x80 or above.
            // That is why many targets in A are negative.
            return num;
        } catch (Exception e) {
            // Any exception, such as the algorithm name being unavailable, yields 0. A loop in A
            // then stops early only if its target is 0; otherwise its byte ends at the last
            // candidate.
            return 0;
        }
    }
}
