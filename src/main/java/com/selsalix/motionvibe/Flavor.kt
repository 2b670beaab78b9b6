/*
 * Lists the build variants the app can be branded as and lets code branch on which one is active.
 * The active value comes from the flavor getter, which resolves a fixed constant name, and sameAs
 * and isMainFlavours compare against it.
 */
package com.selsalix.motionvibe

enum class Flavor {
    onelifegoogle,
    shgoogle,
    wellbridgestlouis,
    wellbridgeathleticclub,
    dynamicdimensions,
    tilton,
    merritgoogle,
    nikegoogle,
    ontario,
    mayfair,
    mossa,
    harbourislandathleticclub,
    marylandathleticclub,
    goldsrd,
    californiafamilyfitness,
    coloradoathleticclub,
    belairathleticclub,
    americanfamilyfitness,
    catalystfitness,
    townplacefitness,
    healthtrax,
    wac,
    ymcaaustin,
    ymcahonolulu,
    villasport,
    ymcacincinnati,
    transformationsfitness,
    ymcaoldcolony,
    ymcafoothills,
    ymcamarshall,
    ymcakeenefamily,
    ymcainlandnw,
    kohlsfitness,
    fitnessedge,
    focusonfitness,
    newmilford,
    jccweinstein,
    rockcreek,
    ironboundgym,
    jccns,
    ymcakalamazoo,
    ymcamontclair,
    ymcaracinefamily,
    ymcaacrc,
    ymcamankatofamily,
    ymcahopkinsville,
    ymcanorthwestern,
    ymcahampshire,
    galterlifecenter,
    goldsmd,
    ymcaglensfalls,
    ymcariverbrook,
    ymcametronorth,
    ymcanorthernrock,
    nasastarport,
    goldsbangor,
    ymcawestportweston,
    newmexicosportswellness,
    wellbridgeacn,
    wellbridgeconcourse,
    ymcawashcounty,
    xtremefitnesssolutions,
    ymcagallatinvalley,
    yvibe,
    cambridgegroup,
    ymcabrbooking,
    fitnessformula,
    ymcamarshalltown,
    ymcacapecod,
    ymcablackhawk,
    ymcalongbeach,
    centeredfitness,
    westlafayette,
    newtowncc,
    justmoveathletic,
    johnreed,
    ymcaboston,
    balancegym,
    ggorange,
    headwaters,
    copperminefitness,
    crossroadfitness,
    ymcalosalamos,
    copperunion,
    p2pfitness,
    ymcamerrimackvalley,
    ymcacentralny,
    ymcatulsa,
    healthsport;

    companion object {
        /**
         * Resolved anew on each read by name lookup; "villasport" is a declared constant, so the
         * result is villasport and the catch branch, which would leave null, is not reached.
         */
        val flavor: Flavor?
            get() {
            var f: Flavor? = null
            try {
                f = valueOf("villasport")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return f
        }

        /**
         * Equality with the active flavor; for example sameAs(villasport) is true and
         * sameAs(tilton) is false.
         */
        fun sameAs(flavor: Flavor): Boolean {
            return this.flavor == flavor
        }

        /**
         * True only when the active flavor is onelifegoogle or shgoogle; with villasport active
         * this yields false.
         */
        fun isMainFlavours(): Boolean
        {
            return sameAs(onelifegoogle) || sameAs(shgoogle)
        }
    }
}
