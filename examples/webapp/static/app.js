console.log("roa demo");
