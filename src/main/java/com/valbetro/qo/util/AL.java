// SKELETON: fill in
package com.valbetro.qo.util;

import java.util.ArrayList;

public class AL extends ArrayList {
}
