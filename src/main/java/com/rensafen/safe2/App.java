package com.rensafen.safe2;

/**
 * Pairs an app's display label with its package name; the package name is the key used for the
 * icon caches and the "blocked_apps" preference.
 */
public class App {
    /*this class holds the name of the application and its package name which is unique for every application installed
    this is used as it is passed into the select blocked apps and block blocked apps recyclerview adapter*/
    private String name,package_name;
    public App(String name,String package_name){
        this.name = name;
        this.package_name = package_name;

    }
    public String getPackage_name(){
        return package_name;

    }
    public String getName(){
        return name;

    }

}
